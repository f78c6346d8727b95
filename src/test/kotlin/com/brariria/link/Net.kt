package com.brariria.link

/**
 * The app's part in tests: a clock passed as `micros`, paths that queue packets for the other
 * side, and a loop that delivers them and ticks every engine, all without real time.
 */
class Net {
    var now = 1_000_000L
    val micros: () -> Long = { now }
    private val queue = ArrayDeque<() -> Unit>()
    val tickers = ArrayList<() -> Unit>()

    /** One medium's end: what it sends is queued for [deliver]; [cut] drops everything. */
    inner class Pipe(override val kind: LinkKind, private val deliver: (ByteArray) -> Unit) : Path {
        var cut = false
        var drop: (ByteArray) -> Boolean = { false }
        override fun send(packet: ByteArray): Boolean {
            if (!cut && !drop(packet)) queue.addLast { deliver(packet) }
            return true
        }
    }

    /** Both ends of one medium: `first` is used by [a]'s side, `second` by [b]'s side. */
    fun pipes(kind: LinkKind, a: (Path, ByteArray) -> Unit, b: (Path, ByteArray) -> Unit): Pair<Pipe, Pipe> {
        lateinit var aEnd: Pipe
        lateinit var bEnd: Pipe
        aEnd = Pipe(kind) { b(bEnd, it) }
        bEnd = Pipe(kind) { a(aEnd, it) }
        return aEnd to bEnd
    }

    /** Links [joiner] to [host] over [kind]; returns the host's end and the joiner's end. */
    fun join(host: HostEngine, joiner: JoinerEngine, kind: LinkKind = LinkKind.LAN): Pair<Pipe, Pipe> {
        val ends = pipes(kind, host::onPacket, joiner::onPacket)
        tickers += joiner::tick
        joiner.addPath(ends.second)
        return ends
    }

    fun flush() {
        while (queue.isNotEmpty()) queue.removeFirst()()
    }

    /** Lets [micros] pass in steps of [step], ticking every engine and delivering between. */
    fun run(micros: Long, step: Long = 10_000) {
        flush()
        val end = now + micros
        while (now < end) {
            now += step
            tickers.forEach { it() }
            flush()
        }
    }
}

/** A host listener that keeps what it is told. */
class HostLog : HostListener {
    val joined = ArrayList<PeerInfo>()
    val commands = ArrayList<List<Any>>()
    override fun onJoined(peer: PeerInfo) { joined += peer }
    override fun onCommand(peerId: Int, kind: Int, arg: Int, text: String) { commands += listOf(peerId, kind, arg, text) }
}

/** A joiner listener that keeps what it is told. */
class JoinerLog : JoinerListener {
    val states = ArrayList<JoinState>()
    val shared = HashMap<Int, ByteArray>()
    val commands = ArrayList<List<Any>>()
    val audio = ArrayList<AudioBlock>()
    override fun onStateChanged(state: JoinState) { states += state }
    override fun onShared(channel: Int, data: ByteArray) { shared[channel] = data }
    override fun onCommand(kind: Int, arg: Int, text: String) { commands += listOf(kind, arg, text) }
    override fun onAudio(block: AudioBlock, arrived: Long) { audio += block }
}

/** A host on [net] with one joiner that has joined on a fresh invite. */
class Joined(val net: Net = Net(), role: Role = Role.DECK_A) {
    val hostLog = HostLog()
    val host = HostEngine(hostLog, net.micros).also { h -> net.tickers += { h.tick() } }
    val joinerLog = JoinerLog()
    val joiner = JoinerEngine(host.newInvite(), role, "Phone", joinerLog, net.micros)
    val ends = net.join(host, joiner)

    init { net.run(500_000) }

    /** Another joiner on [invite], linked to the same host. */
    fun another(invite: Invite = host.newInvite(), role: Role = Role.MIXER, log: JoinerLog = JoinerLog()) =
        JoinerEngine(invite, role, "Tablet", log, net.micros).also { net.join(host, it) }
}
