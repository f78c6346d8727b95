package com.brariria.link

/**
 * Control ids and the rules around them.
 *
 * An id packs a section wire (high byte) and a native code (low byte).
 */
object Control {
  const val PLAY = 1
  const val CUE = 2

  const val JOG = 3

  const val JOG_TOUCH = 4

  /** Tempo fader, ±1, scaled by the range in [TEMPO_RANGE]. */
  const val TEMPO = 5
  const val SYNC = 6

  const val SEEK = 7

  const val JOG_BEND = 8

  /** Key shift in whole steps, within ±[MAX_KEY_SHIFT]. */
  const val KEY_SHIFT = 9

  /** 0 narrow, 1 wide. */
  const val TEMPO_RANGE = 10

  /** Which job the pads are doing: [PADS_HOT_CUES] or [PADS_LOOPS]. */
  const val PAD_MODE = 11

  /** Pad modes. */
  const val PADS_HOT_CUES = 0

  const val PADS_LOOPS = 1

  /** The platter pressed. */
  const val JOG_PRESS = 12

  /** Which loop pad block shows: [LOOPS_LONG] or [LOOPS_SHORT]. */
  const val LOOP_RANGE = 13
  /**
   * shortLoops treats only exactly LOOPS_SHORT as short, so a missing value shows the long block.
   */
  const val LOOPS_LONG = 0
  const val LOOPS_SHORT = 1

  /**
   * A code's meaning depends on its section; the same number means something else in the mixer and
   * in beat FX. Hot cues are 0x10-0x17 and clears are 0x18-0x1f.
   */
  const val HOT_CUE = 0x10

  const val HOT_CUE_CLEAR = 0x18

  /** How many hot cue pads there are. */
  const val HOT_CUES = 0x08

  /** Long loop pads, one per [LOOP_BEATS] entry. */
  const val LOOP_PAD = 0x20

  /** Short loop pads, one per [SHORT_LOOP_BEATS] entry. */
  const val SHORT_LOOP_PAD = 0x38

  /** Borrow and give back, one code per stem. */
  const val BORROW = 0x28
  /**
   * BORROW spans 0x28-0x2f and GIVE_BACK 0x30-0x37, ending just below SHORT_LOOP_PAD at 0x38.
   */
  const val GIVE_BACK = 0x30

  /** Lengths in beats of the long loop pads. */
  val LOOP_BEATS = floatArrayOf(1f, 2f, 4f, 8f, 12f, 16f, 24f, 32f)

  /** Lengths in beats of the short loop pads. */
  val SHORT_LOOP_BEATS = floatArrayOf(1 / 64f, 1 / 32f, 1 / 16f, 1 / 8f, 1 / 4f, 1 / 2f, 1f, 2f)

  /** Every pad length of both blocks, without repeats, in order. */
  val LOOP_LENGTHS = (SHORT_LOOP_BEATS + LOOP_BEATS).distinct().sorted()

  /** Whether a code is one of the [HOT_CUE_AT] codes, one per hot cue. */
  fun isHotCueAt(code: Int) = code in HOT_CUE_AT until HOT_CUE_AT + HOT_CUES

  const val LOOP_BEAT = 0x40
  const val PLAYING = 0x40
  const val SYNC_ON = 0x41

  const val STEMS = 0x42

  const val FOLLOWING = 0x43

  /** This deck leads sync. */
  const val LEADING = 0x44

  /** Per-stem loading state, one code per stem. */
  const val STEM_LOAD = 0x48

  /** Borrowed stems, one code per stem. */
  const val BORROWED = 0x60
  /**
   * Eight codes, 0x50-0x57, so LOOP at 0x58 follows the last one.
   */
  const val HOT_CUE_AT = 0x50

  const val LOOP = 0x58

  /** Where the loop starts. */
  const val LOOP_START = 0x59

  /** A borrowed stem's switch and level, one code per stem. */
  const val COPY_ON = 0x68
  const val COPY_LEVEL = 0x70

  /**
   * Beat FX. The pads are momentary, [FX_ACTIVE] holds which effect plays and
   * [FX_LENGTH] an index into the effect's beat lengths.
   */
  const val FX_PAD = 0x00
  const val FX_ACTIVE = 0x10
  const val FX_LENGTH = 0x11

  const val FX_HOLD = 0x12

  /** One switch per deck for which decks the effect reaches. */
  const val FX_DECK = 0x14

  const val CROSSFADER = 0x01
  const val MAIN_LEVEL = 0x04

  /** The auto gain switch. */
  const val AUTO_GAIN = 0x05

  /** A deck's crossfader side: -1, 0 or 1, one code per deck. */
  const val XF_ASSIGN = 0x08

  /**
   * Each strip spans CHANNEL_SIZE codes: A is 0x10-0x1f, B 0x20-0x2f, C 0x80-0x8f and D 0x90-0x9f.
   * The echo blocks and stem levels sit in the gaps.
   */
  const val CHANNEL_A = 0x10
  const val CHANNEL_B = 0x20
  const val CHANNEL_C = 0x80
  const val CHANNEL_D = 0x90

  /** Sixteen codes per channel strip; offsets [STEM] to 15 are the deck's stems. */
  const val CHANNEL_SIZE = 16

  const val VOLUME = 0
  const val EQ_HIGH = 1
  const val EQ_MID = 2
  const val EQ_LOW = 3
  const val FILTER = 4

  const val CUE_ON = 5
  const val GAIN = 6

  /** The channel's computed auto gain, written by [trackGain]. */
  const val AUTO = 7
  const val STEM = 8

  /** Stems per deck. */
  const val MAX_STEMS = 8

  /** Per-deck stem levels, [MAX_STEMS] codes per deck. */
  const val STEM_LEVEL = 0x40
  /** Each deck's echo block: [ECHO_ON], [ECHO_LENGTH] and [ECHO_LEVEL] from its base. */
  const val ECHO_A = 0x30
  const val ECHO_B = 0x34
  const val ECHO_C = 0xa0
  const val ECHO_D = 0xa4

  /**
   * echo() indexes this by deckIndex, so a position here is also what echoChannel returns for
   * Role.deck.
   */
  private val ECHOES = intArrayOf(ECHO_A, ECHO_B, ECHO_C, ECHO_D)

  /** Offsets within an echo block. */
  const val ECHO_ON = 0
  const val ECHO_LENGTH = 1

  const val ECHO_LEVEL = 2

  /** [ECHO_ON]'s held state. */
  const val ECHO_HELD = 2f

  /** Echo lengths in beats, from an eighth of a beat to eight beats. */
  val ECHO_BEATS = floatArrayOf(0.125f, 0.25f, 0.5f, 0.75f, 1f, 2f, 4f, 8f)

  /** Echo length index and level to start from. */
  const val ECHO_START_LENGTH = 4

  const val ECHO_START_LEVEL = 0.5f

  const val CROSSFADER_SNAP = 0.03f

  /** Jog readings are clamped to ±this. */
  private const val MAX_JOG = 4f

  /** Key shift limit either way. */
  const val MAX_KEY_SHIFT = 12f

  /** The narrow tempo range: 8% either way. */
  const val NARROW_TEMPO = 0.08f

  /** The wide tempo range: the whole travel. */
  const val WIDE_TEMPO = 1f

  const val MIN_GAIN = -12f
  const val MAX_GAIN = 12f

  /** The loudness auto gain aims for; [MAX_BOOST] caps how far it raises. */
  const val AUTO_TARGET = -10f
  const val MAX_BOOST = 4f

  fun isCopyLevel(code: Int) = code in COPY_LEVEL until COPY_LEVEL + MAX_STEMS
  fun isBorrow(code: Int) = code in BORROW until BORROW + MAX_STEMS
  fun isGiveBack(code: Int) = code in GIVE_BACK until GIVE_BACK + MAX_STEMS

  fun isBorrowed(code: Int) = code in BORROWED until BORROWED + MAX_STEMS
  fun isCopyOn(code: Int) = code in COPY_ON until COPY_ON + MAX_STEMS

  /**
   * FX pads take codes 0 up to NAMES.size - 1. More than 16 names would run into FX_ACTIVE at
   * 0x10.
   */
  fun isFxPad(code: Int) = code in FX_PAD until FX_PAD + BeatFx.NAMES.size
  fun isFxDeck(code: Int) = code in FX_DECK until FX_DECK + 4

  /** A deck's beat FX switch. */
  fun fxDeck(deck: Role) = id(Role.BEAT_FX, FX_DECK + deck.deckIndex)

  /** A deck's crossfader assign code. */
  fun xfAssign(deck: Role) = XF_ASSIGN + deck.deckIndex
  /**
   * Four codes, 0x08-0x0b, one per deck index, ending below CHANNEL_A at 0x10.
   */
  fun isXfAssign(code: Int) = code in XF_ASSIGN until XF_ASSIGN + 4

  /** The crossfader side a deck starts on: -1 left, 1 right. */
  fun startSide(deck: Role): Float = if (deck.leftSide) -1f else 1f

  /** Where a deck's mixer channel strip starts, so channel offsets need not be typed out. */
  fun channel(deck: Role): Int = when (deck) {
    Role.DECK_A -> CHANNEL_A
    Role.DECK_B -> CHANNEL_B
    Role.DECK_C -> CHANNEL_C
    Role.DECK_D -> CHANNEL_D
    else -> throw IllegalArgumentException("not a deck: $deck")
  }

  /** The mixer channel a control belongs to and its offset within the strip. */
  fun channelOf(code: Int): Pair<Role, Int>? {
    for (deck in Role.DECKS) {
      val offset = code - channel(deck)
      // Strips are 16 wide and do not overlap, so at most one deck matches.
      if (offset in 0 until CHANNEL_SIZE) return deck to offset
    }
    return null
  }

  /** The offset within a channel strip, or -1. */
  fun channelOffset(code: Int) = channelOf(code)?.second ?: -1

  /** A deck's stem level code, one block of [MAX_STEMS] per deck. */
  fun stemLevel(deck: Role, slot: Int) = STEM_LEVEL + deck.deckIndex * MAX_STEMS + slot
  /**
   * 32 codes, 0x40 to 0x5f, clear of every strip and echo block. Example: deckIndex 1, slot 3 is
   * 0x40 + 8 + 3 = 0x4b.
   */
  fun isStemLevel(code: Int) = code in STEM_LEVEL until STEM_LEVEL + 4 * MAX_STEMS
  /**
   * Integer division undoes stemLevel: (0x4b - 0x40) / 8 = 1.
   */
  fun stemLevelDeck(code: Int) = Role.deck((code - STEM_LEVEL) / MAX_STEMS)

  /** A deck's echo control at [offset] within its block. */
  fun echo(deck: Role, offset: Int) = id(Role.MIXER, ECHOES[deck.deckIndex] + offset)

  /** Where a code sits in its echo's block, or -1, whichever channel it belongs to. */
  fun echoOffset(code: Int): Int {
    for (base in ECHOES) {
      // The range includes ECHO_LEVEL, so a block is three codes and 0x33, 0x37, 0xa3 and 0xa7
      // belong to no echo.
      if (code in base..base + ECHO_LEVEL) return code - base
    }
    return -1
  }

  /** Which channel a code is an echo of, or -1. */
  fun echoChannel(code: Int) = ECHOES
      .indexOfFirst { code in it..it + ECHO_LEVEL }

  /** An echo length as its label shows it: 3/4, whole beats, or 1/n. */
  fun echoLabel(length: Int): String {
    val beats = ECHO_BEATS[length.coerceIn(ECHO_BEATS.indices)]
    // Index 3 is 0.75 beats, which no 1/n form shows, so it is spelled out. Index 0 (0.125) gives
    // "1/8" and index 5 gives "2". An index out of range reads the nearest end of ECHO_BEATS.
    return if (length == 3) "3/4" else if (beats >= 1) "${beats.toInt()}" else "1/${Math.round(1 / beats)}"
  }

  /** Whether a channel offset is a stem. */
  fun isStem(offset: Int) = offset in STEM until STEM + MAX_STEMS

  fun isStemLoad(code: Int) = code in STEM_LOAD until STEM_LOAD + MAX_STEMS

  /** An id from a section and a code, and back. */
  fun id(section: Role, code: Int): Int = (section.wire shl 8) or code
  fun section(id: Int) = Role.fromWire(id ushr 8)
  fun code(id: Int) = id and 0xff

  /** Controls that step rather than set a position: the jog and its rim. */
  fun isRelative(id: Int): Boolean {
    // An unknown wire value gives no section and counts as neither relative nor a hand.
    val section = section(id) ?: return false
    if (!section.isDeck) return false
    val code = code(id)
    return code == JOG || code == JOG_BEND
  }

  /** A hand on the platter: jog, touch or press. */
  fun isHand(id: Int): Boolean {
    val section = section(id) ?: return false
    if (!section.isDeck) return false
    val code = code(id)
    return code == JOG || code == JOG_TOUCH || code == JOG_PRESS
  }

  /** Controls that are pressed rather than set. */
  fun isMomentary(id: Int): Boolean {
    // Within beat FX only the pads are momentary; FX_HOLD and the deck switches are set.
    if (section(id) == Role.BEAT_FX) return isFxPad(code(id))
    val section = section(id) ?: return false
    if (!section.isDeck) return false
    val code = code(id)
    return code == PLAY || code == CUE || code == JOG_TOUCH || code == SYNC
        || code in HOT_CUE until HOT_CUE + HOT_CUES
        || code in HOT_CUE_CLEAR until HOT_CUE_CLEAR + HOT_CUES
        || isLoopPad(code)
        || isBorrow(code) || isGiveBack(code)
  }

  /** A loop pad of either block. */
  fun isLoopPad(code: Int) = code in LOOP_PAD until LOOP_PAD + LOOP_BEATS.size
      || code in SHORT_LOOP_PAD until SHORT_LOOP_PAD + SHORT_LOOP_BEATS.size

  /** A looped beat's length in beats, whichever block its pad sits in. */
  fun loopPadBeats(code: Int) = when (code) {
    in LOOP_PAD until LOOP_PAD + LOOP_BEATS.size -> LOOP_BEATS[code - LOOP_PAD]
    in SHORT_LOOP_PAD until SHORT_LOOP_PAD + SHORT_LOOP_BEATS.size ->
        SHORT_LOOP_BEATS[code - SHORT_LOOP_PAD]
    else -> null
  }

  /** The pad that plays a length, the long block first, or null. */
  fun loopPadFor(beats: Float): Int? {
    // Lengths 1 and 2 sit in both blocks; the long block is checked first, so they map to LOOP_PAD
    // codes. Matching is exact float equality, so only values taken from the two arrays find a
    // pad.
    LOOP_BEATS.indexOfFirst { it == beats }.let { if (it >= 0) return LOOP_PAD + it }
    SHORT_LOOP_BEATS.indexOfFirst { it == beats }.let {
      if (it >= 0) return SHORT_LOOP_PAD + it
    }
    return null
  }

  /** Whether a deck's pads show the short loop block. */
  fun shortLoops(deck: Role, values: Map<Int, Float>) = values[id(deck, LOOP_RANGE)] == LOOPS_SHORT.toFloat()

  /** A loop pad's code and its length in beats, from the short or long block. */
  fun loopPad(i: Int, short: Boolean) =
    if (short) (SHORT_LOOP_PAD + i) to SHORT_LOOP_BEATS[i] else (LOOP_PAD + i) to LOOP_BEATS[i]

  /** A loop length as its label shows it: whole beats or 1/n. */
  fun loopLabel(beats: Float) = if (beats >= 1) "${beats.toInt()}" else "1/${Math.round(1 / beats)}"

  /** Which controls a surface may be told about. */
  fun isInput(id: Int): Boolean = when (section(id)) {
    // Only these deck codes are taken from a surface. State the deck reports, such as PLAYING,
    // HOT_CUE_AT or BORROWED, is not.
    Role.DECK_A, Role.DECK_B, Role.DECK_C, Role.DECK_D -> when (code(id)) {
      PLAY, CUE, JOG, JOG_BEND, JOG_TOUCH, JOG_PRESS, TEMPO, TEMPO_RANGE, PAD_MODE, LOOP_RANGE,
      KEY_SHIFT, SYNC, SEEK -> true
      else -> code(id) in HOT_CUE until HOT_CUE + HOT_CUES
          || code(id) in HOT_CUE_CLEAR until HOT_CUE_CLEAR + HOT_CUES
          || isLoopPad(code(id))
          || isBorrow(code(id)) || isGiveBack(code(id))
          || code(id) in COPY_ON until COPY_ON + MAX_STEMS
          || code(id) in COPY_LEVEL until COPY_LEVEL + MAX_STEMS
    }
    Role.MIXER -> when (code(id)) {
      CROSSFADER, MAIN_LEVEL, AUTO_GAIN, in XF_ASSIGN until XF_ASSIGN + 4 -> true
      else -> {
        val offset = channelOffset(code(id))
        // VOLUME through GAIN. AUTO is left out because trackGain writes it.
        offset in VOLUME until AUTO
            || isStem(offset)
            || isStemLevel(code(id))
            || echoOffset(code(id)) >= 0
      }
    }
    Role.BEAT_FX -> when (code(id)) {
      in FX_PAD until FX_PAD + BeatFx.NAMES.size -> true
      // FX_ACTIVE is not listed, so which effect plays is not taken from a surface.
      FX_LENGTH, FX_HOLD -> true
      in FX_DECK until FX_DECK + 4 -> true
      else -> false
    }
    else -> false
  }

  /** Keeps a value within what its control can take. */
  fun clamp(id: Int, value: Float): Float {
    val code = code(id)
    val mixer = section(id) == Role.MIXER
    val offset = if (mixer) channelOffset(code) else -1
    // Beat FX: the effect and the length are indices, the rest are switches.
    if (section(id) == Role.BEAT_FX) {
      // This return must run before the deck branches below. Beat FX codes reuse deck numbers
      // (FX_ACTIVE and HOT_CUE are both 0x10), so without it an FX code could be clamped as a deck
      // control.
      return when (code) {
        // Rounded to a whole index from 0 to NAMES.size inclusive.
        FX_ACTIVE -> Math.round(value.coerceIn(0f, BeatFx.NAMES.size.toFloat())).toFloat()
        FX_LENGTH -> Math.round(value.coerceIn(0f, (BeatFx.BEATS.size - 1).toFloat())).toFloat()
        else -> if (value >= 0.5f) 1f else 0f
      }
    }
    return when {
      // Jog and rim are steps and may reach ±MAX_JOG. Controls no branch names fall to the ±1
      // default at the end.
      isRelative(id) -> value.coerceIn(-MAX_JOG, MAX_JOG)
      !mixer && code == JOG_PRESS -> value.coerceIn(0f, 1f)
      // Key shift steps in whole steps.
      !mixer && code == KEY_SHIFT -> Math.round(value.coerceIn(-MAX_KEY_SHIFT, MAX_KEY_SHIFT)).toFloat()
      // Two-state controls: 0.5 or above becomes 1, anything lower 0.
      !mixer && (code == TEMPO_RANGE || code == PAD_MODE || code == LOOP_RANGE ||
        isCopyOn(code)) ->
        if (value >= 0.5f) 1f else 0f
      mixer && (code == AUTO_GAIN || offset == CUE_ON || isStem(offset)) ->
        if (value >= 0.5f) 1f else 0f
      // Gain and auto gain share ±12 dB, though autoDb only raises as far as MAX_BOOST.
      mixer && (offset == GAIN || offset == AUTO) ->
        value.coerceIn(MIN_GAIN, MAX_GAIN)
      mixer && (offset == VOLUME || code == MAIN_LEVEL || isStemLevel(code)) ->
        value.coerceIn(0f, 1f)
      !mixer && isCopyLevel(code) -> value.coerceIn(0f, 1f)
      // The crossfader snaps to its ends.
      mixer && code == CROSSFADER -> snapCrossfader(value)
      // Each deck's assign is -1, 0 or 1.
      mixer && isXfAssign(code) -> Math.round(value.coerceIn(-1f, 1f)).toFloat()
      // Echo on is off, on or held.
      mixer && echoOffset(code) == ECHO_ON ->
        if (value >= 1.5f) ECHO_HELD else if (value >= 0.5f) 1f else 0f
      // Rounded to an index into ECHO_BEATS, 0 to 7.
      mixer && echoOffset(code) == ECHO_LENGTH ->
        Math.round(value.coerceIn(0f, (ECHO_BEATS.size - 1).toFloat())).toFloat()
      mixer && echoOffset(code) == ECHO_LEVEL ->
        value.coerceIn(0f, 1f)
      else -> value.coerceIn(-1f, 1f)
    }
  }

  /** Near either end the fader snaps to that end. */
  fun snapCrossfader(value: Float): Float = value.coerceIn(-1f, 1f).let {
    // Example: 0.95 becomes 1 and -0.94 becomes -1, while 0.93 is kept.
    val edge = 0.94f
    when {
      it <= -edge -> -1f
      it >= edge -> 1f
      else -> it
    }
  }

  /** How far the tempo fader can move the rate, in both directions, as a fraction. */
  fun tempoSpan(deck: Role, values: Map<Int, Float>): Float =
      if (values[id(deck, TEMPO_RANGE)] == 1f) WIDE_TEMPO else NARROW_TEMPO

  /** The fraction the tempo fader moves the rate by. */
  fun tempoChange(deck: Role, values: Map<Int, Float>): Float =
      (values[id(deck, TEMPO)] ?: 0f) * tempoSpan(deck, values)

  /** Whether the crossfader, the channel volume and the main level let this deck reach main. */
  fun heardOnMain(deck: Role, values: Map<Int, Float>): Boolean {
    val ch = channel(deck)
    val xf = mixerValue(values, CROSSFADER, 0f)
    // Unwritten counts as the deck's start side.
    val assign = mixerValue(values, xfAssign(deck), startSide(deck))
    // True when the crossfader sits fully at the far end from the deck's side. For example, assign
    // -1 with the fader at 1 gives -1 and cuts the deck. An assign of 0 never cuts it.
    val cut = assign != 0f && xf * assign <= -1f
    // An unwritten volume or main level counts as 1, and an unwritten crossfader as 0, the center.
    return mixerValue(values, ch + VOLUME, 1f) > 0f
        && !cut
        && mixerValue(values, MAIN_LEVEL, 1f) > 0f
  }

  /**
   * What loading a track resets. [givenBack] is a bitmask of stems handed back,
   * whose borrowed state is reset too; [hardware] leaves EQ and filter alone.
   */
  fun freshChannel(deck: Role, givenBack: Int, hardware: Boolean = false): List<Pair<Int, Float>> {
    val ch = channel(deck)
    // Reset knobs go to 0, and stem levels go to full, 1.
    val knobs = if (hardware) emptyList()
        else listOf(EQ_HIGH, EQ_MID, EQ_LOW, FILTER).map { id(Role.MIXER, ch + it) to 0f }
    return knobs + (id(deck, KEY_SHIFT) to 0f) +
        (0 until MAX_STEMS).map { id(Role.MIXER, stemLevel(deck, it)) to 1f } +
        (0 until MAX_STEMS).filter { (givenBack and (1 shl it)) != 0 }.flatMap {
          // Example: givenBack 0b101 resets stems 0 and 2. Bits 8 and above are ignored.
          listOf(
            id(deck, BORROWED + it) to 0f,
            id(deck, COPY_ON + it) to 1f,
            id(deck, COPY_LEVEL + it) to 1f)
        }
  }

  /** The auto gain switch or a channel's gain or auto gain. */
  fun isAutoGain(id: Int): Boolean {
    if (section(id) != Role.MIXER) return false
    val code = code(id)
    return code == AUTO_GAIN || channelOffset(code).let { it == GAIN || it == AUTO }
  }

  /**
   * The auto gain a track's loudness calls for, and the gain it sets while
   * [AUTO_GAIN] is on.
   */
  fun trackGain(deck: Role, lufs: Double?, values: Map<Int, Float>): List<Pair<Int, Float>> {
    // channel() throws for a role that is not a deck.
    val ch = channel(deck)
    // Example: a track at -12.7 LUFS wants +2.7 dB; doubled, 5.4 rounds to 5, giving 2.5. A track
    // at -20 LUFS would want +10 but stops at MAX_BOOST, +4. Null, NaN or infinite loudness gives
    // 0.
    val on = autoDb(lufs)
    // A missing AUTO_GAIN value is not 0, so the gain follows the track until the switch is
    // written as off.
    return listOf(
      id(Role.MIXER, ch + AUTO) to on,
      id(Role.MIXER, ch + GAIN) to (if (values[id(Role.MIXER, AUTO_GAIN)] != 0f) on else 0f))
  }

  /** A loaded track's trim: to the target, within what the mixer will hold. */
  fun autoDb(lufs: Double?): Float =
      if (lufs == null || !lufs.isFinite()) 0f
      else (AUTO_TARGET - lufs.toFloat()).coerceIn(MIN_GAIN, MAX_BOOST).let {
        // Half-decibel steps.
        Math.round(it * 2) / 2f
      }

  /** A deck can load unless it is playing and heard on main. */
  fun canLoad(deck: Role, values: Map<Int, Float>): Boolean =
      values[id(deck, PLAYING)] != 1f || !heardOnMain(deck, values)

  /** What a control is called, for people. */
  fun name(id: Int): String {
    val section = section(id)
    val code = code(id)
    val what = when (section) {
      Role.DECK_A, Role.DECK_B, Role.DECK_C, Role.DECK_D -> when {
        code == PLAY -> "Play"
        code == CUE -> "Cue"
        code == JOG -> "Jog"
        code == JOG_TOUCH -> "Jog touch"
        code == JOG_PRESS -> "Jog press"
        code == JOG_BEND -> "Jog rim"
        code == KEY_SHIFT -> "Key"
        code == TEMPO -> "Tempo"
        code == TEMPO_RANGE -> "Tempo range"
        code == PAD_MODE -> "Pad mode"
        code == LOOP_RANGE -> "Loop range"
        code == SYNC -> "Sync"
        code == SEEK -> "Seek"
        code == PLAYING -> "Playing"
        code == SYNC_ON -> "Sync on"
        code == FOLLOWING -> "Following"
        code == LEADING -> "Sync lead"
        code == STEMS -> "Stems"
        code in STEM_LOAD until STEM_LOAD + MAX_STEMS ->
          "Stem ${code - STEM_LOAD + 1} loading"
        // 'A' plus the index, so code 0x13 is "Hot cue D".
        code in HOT_CUE until HOT_CUE + HOT_CUES -> "Hot cue ${'A' + (code - HOT_CUE)}"
        code in HOT_CUE_CLEAR until HOT_CUE_CLEAR + HOT_CUES ->
          "Clear hot cue ${'A' + (code - HOT_CUE_CLEAR)}"
        code in HOT_CUE_AT until HOT_CUE_AT + HOT_CUES ->
          "Hot cue ${'A' + (code - HOT_CUE_AT)} at"
        code in LOOP_PAD until LOOP_PAD + LOOP_BEATS.size ||
            code in SHORT_LOOP_PAD until SHORT_LOOP_PAD + SHORT_LOOP_BEATS.size ->
          "Loop ${loopLabel(loopPadBeats(code)!!)}"
        code == LOOP -> "Loop"
        code == LOOP_START -> "Loop start"
        code in COPY_ON until COPY_ON + MAX_STEMS ->
          "Borrowed stem ${code - COPY_ON + 1} on"
        code in COPY_LEVEL until COPY_LEVEL + MAX_STEMS ->
          "Borrowed stem ${code - COPY_LEVEL + 1} level"
        code in BORROWED until BORROWED + MAX_STEMS ->
          "Borrowed stem ${code - BORROWED + 1}"
        code in BORROW until BORROW + MAX_STEMS ->
          "Borrow stem ${code - BORROW + 1}"
        code in GIVE_BACK until GIVE_BACK + MAX_STEMS ->
          "Give back stem ${code - GIVE_BACK + 1}"
        else -> "Control $code"
      }
      Role.MIXER -> when {
        code == CROSSFADER -> "Crossfader"
        code == MAIN_LEVEL -> "Main level"
        code == AUTO_GAIN -> "Auto gain"
        code in XF_ASSIGN until XF_ASSIGN + 4 ->
          "${Role.deck(code - XF_ASSIGN).letter} crossfader assign"
        channelOf(code) != null -> {
          val (deck, offset) = channelOf(code)!!
          "${deck.letter} ${channelName(offset)}"
        }
        // Example: 0x4b names the deck with index 1 and stem 3 + 1 = 4.
        isStemLevel(code) -> "${stemLevelDeck(code).letter} stem ${(code - STEM_LEVEL) % MAX_STEMS + 1} level"
        echoOffset(code) >= 0 -> "${Role.deck(echoChannel(code)).letter} ${
            when (echoOffset(code)) { ECHO_ON -> "echo"
              ECHO_LENGTH -> "echo length"
              else -> "echo level" }}"
        else -> "Control $code"
      }
      Role.BEAT_FX -> when {
        code in FX_PAD until FX_PAD + BeatFx.NAMES.size -> BeatFx.NAMES[code - FX_PAD]
        code == FX_ACTIVE -> "playing"
        code == FX_LENGTH -> "length"
        code == FX_HOLD -> "hold"
        code in FX_DECK until FX_DECK + 4 ->
          "on ${Role.deck(code - FX_DECK).letter}"
        else -> "Control $code"
      }
      else -> "Control $code"
    }
    // Mixer names already carry a deck letter, so no section label is added. A code with no
    // section keeps the bare name.
    return if (section == null || section == Role.MIXER) what else "${section.label} $what"
  }

  private fun channelName(offset: Int) = when (offset) {
    VOLUME -> "volume"
    EQ_HIGH -> "high"
    EQ_MID -> "mid"
    EQ_LOW -> "low"
    FILTER -> "filter"
    CUE_ON -> "cue"
    GAIN -> "gain"
    AUTO -> "auto gain"
    in STEM until STEM + MAX_STEMS -> "stem ${offset - STEM + 1}"
    else -> "control $offset"
  }

  /** A mixer control's value, or [unknown] while nothing has reported it. */
  private fun mixerValue(values: Map<Int, Float>, code: Int, unknown: Float): Float =
      values[id(Role.MIXER, code)] ?: unknown
}
