/*
 * Turns a pair of bytes into a readable two-word phrase by looking up each byte, read unsigned as
 * 0 to 255, in a fixed list of 256 words. The list is built once from a whitespace-separated block
 * and checked at initialization, so each byte value has its own distinct word.
 */
package com.brariria.link

/** Two bytes read back as two words. */
internal object Words {
    /**
     * Splitting the trimmed block on runs of whitespace makes line breaks and indentation
     * irrelevant. The order of the words decides which byte maps to which word, so reordering them
     * changes every phrase.
     */
    private val list: List<String> =
        """
        acorn amber anchor apple arch arrow aspen atlas badge bagel bamboo banjo barrel basil beacon bear
        bell berry birch bison blade bloom boat bolt bongo boot bramble brass bread brick bridge brook
        cabin cactus camel candle canoe canyon cargo carrot castle cedar cello chalk cherry chess chime cider
        cinder citrus clay cliff cloud clover cobalt cocoa comet coral cork cotton cove crane crater cricket
        crow crystal cumin daisy delta denim desert dingo dock dolphin dove dragon drum dune eagle easel
        echo eel elbow elm ember emu falcon fern ferry fig finch fjord flame flint flute fog forest
        fossil fox frost galaxy garnet gecko geyser ginger glacier globe goose granite grape gravel gull hammer
        harbor harp hazel heron hill honey hornet husky iceberg igloo indigo iris island ivory ivy jade
        jaguar jasper jelly jet juniper kayak kelp kettle kiwi koala lagoon lake lamp lantern larch lark
        lava lemon lentil lily lime linen lion lizard llama lobster locket lotus lynx magnet mango maple
        marble marsh meadow melon mesa meteor mint mirror moose moss moth mountain mule nectar nest nickel
        nutmeg oak oasis ocean olive onyx orbit orca otter owl oyster paddle panda papaya parrot peach
        pearl pebble pecan pelican pepper piano pine plum polar pony poppy prairie prism puffin pumpkin quail
        quartz quill rabbit radish raven reef ridge river robin rocket rose ruby saddle saffron salmon sand
        sapphire satin seal sequoia shell sierra silver sky sloth snail sparrow spruce squid star stone storm
        swan teapot thistle thunder tiger timber topaz tulip tundra turtle valley velvet violet walnut whale
        """.trim().split(Regex("\\s+"))

    init {
        // Exactly 256 entries covers every byte index, and uniqueness keeps two different bytes
        // from reading as the same word. If either check fails, initializing the object throws
        // IllegalStateException.
        check(list.size == 256 && list.toSet().size == 256) { "word list must have 256 unique words" }
    }

    /**
     * Masking with 0xff turns a signed byte into its unsigned index, so byte -1 selects list[255];
     * without the mask, negative bytes would throw. For example, bytes 0 and -1 give the first and
     * last words, joined by a space.
     */
    fun of(b0: Byte, b1: Byte): String = "${list[b0.toInt() and 0xff]} ${list[b1.toInt() and 0xff]}"
}
