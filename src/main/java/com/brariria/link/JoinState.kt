/*
 * Six states a join can be in, passed to JoinerListener.onStateChanged.
 */
package com.brariria.link

enum class JoinState { CONNECTING, JOINING, CONNECTED, DENIED, ENDED, LOST }
