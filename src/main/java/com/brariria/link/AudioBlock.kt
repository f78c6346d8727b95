package com.brariria.link

/**
 * One 5 ms audio block as sent on the wire.
 *
 * @property bus what this block carries.
 * @property block the block index; two blocks are the same block only when this number — and the generation — match.
 * @property gen the generation, which keeps a reset timeline and a late retransmit from the old one from ever meeting.
 * @property playAt when it should be heard.
 * @property lead how much earlier than real time the source filled this block.
 * @property sentAt when the packet carrying it left the source.
 * @property data the packed block, 1 to 961 bytes.
 */
class AudioBlock(
    val bus: AudioBus,
    val block: Long,
    val gen: Int,
    val playAt: Long,
    val lead: Int,
    val sentAt: Long,
    val data: ByteArray
)
