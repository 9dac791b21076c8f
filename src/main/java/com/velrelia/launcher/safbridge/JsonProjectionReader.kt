/*
 * Parses JSON text from a Reader into Capacitor JSObject/JSArray trees, keeping only the members
 * named by a ProjectionSpec. readRootObject drives a recursive descent: readObject looks up each
 * key in the Fields map, reads kept members through readValue with the child spec, and hands all
 * others to skipValue, while KeepAll copies a whole subtree. All reads share one 16K character
 * buffer with pos/limit cursors that are refilled from the reader, and peek/nextChar report end of
 * input as -1. Each kept token adds its JSON text length to outputChars through accountOutput, so
 * the budget trips before the tree grows past maxOutputChars. Nothing resets the cursors or the
 * running total, so one instance reads one root.
 */
package com.velrelia.launcher.safbridge

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.io.IOException
import java.io.Reader
import org.json.JSONObject

/**
 * Streaming JSON reader that extracts only the requested fields.
 *
 * Unrequested fields are skipped with a bounded structural scanner. Requested fields are parsed
 * with strict JSON syntax, depth limits and numeric caps. An output character budget guards the
 * JSObject/JSArray allocations performed by extracted fields.
 */
class JsonProjectionReader(
    private val reader: Reader,
    private val maxOutputChars: Int = DEFAULT_MAX_OUTPUT_CHARS,
) {
    /**
     * Shared input window: buffer[pos until limit] holds unread characters, and refill overwrites
     * it from index 0, so it is only called once pos has reached limit.
     */
    private val buffer = CharArray(16 * 1024)
    /**
     * Count of valid characters in buffer; it becomes -1 once the reader reports end of input,
     * which makes every later peek call refill again.
     */
    private var limit = 0
    private var pos = 0
    /**
     * Running total of projected JSON text length, checked against maxOutputChars by
     * accountOutput; it only grows.
     */
    private var outputChars = 0
    /**
     * Reused for every string and key; it is a var because readStringAfterQuote swaps in a small
     * builder after a large string.
     */
    private var stringScratch = StringBuilder(256)
    private val numberScratch = StringBuilder(32)
    /**
     * Stack of expected closing brackets for skipContainer, sized to its nesting cap.
     */
    private val skipStack = CharArray(MAX_SKIP_DEPTH)

    /**
     * The root must be an object, because readObject rejects anything but '{'.
     * drainTrailingWhitespace then rejects any non-whitespace after the closing brace, so `{}x`
     * fails while `{} \n` passes.
     */
    fun readRootObject(spec: ProjectionSpec.Fields): JSObject {
        skipWhitespace()
        val root = readObject(spec, 0)
        drainTrailingWhitespace()
        return root
    }

    /**
     * Dispatches on the next character without consuming it. Null and containers are handled the
     * same for every spec, so under Fields an array keeps its object elements projected with the
     * same spec while its scalar elements become null.
     */
    private fun readValue(spec: ProjectionSpec, depth: Int): Any {
        if (depth > MAX_DEPTH) {
            throw IOException("JSON nesting exceeds $MAX_DEPTH levels")
        }
        return when (val c = peek()) {
            '['.code -> readArray(spec, depth)
            'n'.code -> {
                nextChar()
                // Fails on EOF too, since -1 never equals a character code.
                expectLiteral("ull")
                accountOutput(4)
                JSONObject.NULL
            }
            '{'.code -> readObject(spec, depth)
            else -> when (spec) {
                is ProjectionSpec.Fields -> {
                    // Scalars under a field projection are dropped and replaced with null.
                    skipValue()
                    accountOutput(4)
                    JSONObject.NULL
                }
                is ProjectionSpec.KeepAll -> when (c) {
                    '"'.code -> {
                        nextChar()
                        // The budget left after reserving the two quotes becomes the string's own
                        // cap, so an oversized string fails while it is read rather than after it
                        // is built. For example, max 100 with 90 used leaves 8, and a 9-character
                        // value throws; once the budget is spent, the cap is clamped to 0.
                        val remaining = maxOutputChars - outputChars - 2
                        val value = readStringAfterQuote(if (remaining < 0) 0 else remaining)
                        // The reserved quotes are charged only now, together with the decoded
                        // length.
                        accountOutput(value.length + 2)
                        value
                    }
                    't'.code -> {
                        nextChar()
                        expectLiteral("rue")
                        accountOutput(4)
                        true
                    }
                    'f'.code -> {
                        nextChar()
                        expectLiteral("alse")
                        accountOutput(5)
                        false
                    }
                    '-'.code, in '0'.code..'9'.code -> readNumber()
                    else -> throw IOException("Unexpected JSON token ${describeChar(c)}")
                }
            }
        }
    }

    /**
     * Under Fields, members are selected by exact key match, and requested keys that never appear
     * in the input are simply absent from the result.
     */
    private fun readObject(spec: ProjectionSpec, depth: Int): JSObject {
        if (depth > MAX_DEPTH) {
            throw IOException("JSON nesting exceeds $MAX_DEPTH levels")
        }
        expectChar('{')
        // The braces are charged even when the object turns out to be empty.
        accountOutput(2)
        val obj = JSObject()
        skipWhitespace()
        if (peek() == '}'.code) {
            nextChar()
            return obj
        }
        while (true) {
            // Also consumes whitespace after a comma; since a key must follow, a trailing comma as
            // in `{"a":1,}` fails at expectChar('"').
            skipWhitespace()
            expectChar('"')
            // Keys are capped separately from the output budget, and they are read even for
            // members that are then skipped.
            val key = readStringAfterQuote(MAX_KEY_CHARS)
            skipWhitespace()
            expectChar(':')
            skipWhitespace()
            when (spec) {
                is ProjectionSpec.KeepAll -> {
                    val value = readValue(ProjectionSpec.KeepAll, depth + 1)
                    // Charges the key plus its two quotes and the colon, after the value, so a
                    // value that exceeds the budget fails first. Duplicate keys go through
                    // JSONObject.put, so a later value replaces an earlier one.
                    accountOutput(key.length + 3)
                    obj.put(key, value)
                }
                is ProjectionSpec.Fields -> {
                    val childSpec = spec.fields[key]
                    if (childSpec == null) {
                        // Unrequested members cost no output budget; their values are checked only
                        // as far as skipValue checks them.
                        skipValue()
                    } else {
                        val value = readValue(childSpec, depth + 1)
                        accountOutput(key.length + 3)
                        obj.put(key, value)
                    }
                }
            }
            skipWhitespace()
            // At end of input nextChar returns -1, which falls into the error branch and is
            // reported as EOF.
            val sep = nextChar()
            when (sep) {
                ','.code -> continue
                '}'.code -> return obj
                else -> throw IOException("Expected ',' or '}' in object, found ${describeChar(sep)}")
            }
        }
    }

    private fun readArray(spec: ProjectionSpec, depth: Int): JSArray {
        if (depth > MAX_DEPTH) {
            throw IOException("JSON nesting exceeds $MAX_DEPTH levels")
        }
        expectChar('[')
        // Two characters for the brackets plus one per comma below, so `[1,2]` charges 2 + 1 + 1 +
        // 1 = 5.
        accountOutput(2)
        val array = JSArray()
        skipWhitespace()
        if (peek() == ']'.code) {
            nextChar()
            return array
        }
        while (true) {
            skipWhitespace()
            // Each element is one nesting level deeper than the array, and all elements share the
            // array's spec.
            array.put(readValue(spec, depth + 1))
            skipWhitespace()
            when (val sep = nextChar()) {
                ','.code -> accountOutput(1)
                ']'.code -> return array
                else -> throw IOException("Expected ',' or ']' in array, found ${describeChar(sep)}")
            }
        }
    }

    /**
     * Checks the JSON number grammar while copying characters into numberScratch, so text such as
     * `01`, `1.` or `1e` throws before it reaches the parser.
     */
    private fun readNumber(): Number {
        numberScratch.setLength(0)
        if (peek() == '-'.code) {
            readNumberAppendChecked(numberScratch, nextChar())
        }
        var isDecimal = false
        when (val c = nextChar()) {
            '0'.code -> {
                readNumberAppendChecked(numberScratch, c)
                // A lone 0 may only be followed by a fraction or an exponent: `0.5` passes and
                // `05` throws.
                if (peek() in '0'.code..'9'.code) {
                    throw IOException("Invalid leading zero in JSON number")
                }
            }
            in '1'.code..'9'.code -> {
                readNumberAppendChecked(numberScratch, c)
                while (peek() in '0'.code..'9'.code) {
                    readNumberAppendChecked(numberScratch, nextChar())
                }
            }
            else -> throw IOException("Invalid JSON number")
        }
        if (peek() == '.'.code) {
            isDecimal = true
            readNumberAppendChecked(numberScratch, nextChar())
            if (peek() !in '0'.code..'9'.code) {
                throw IOException("Missing fractional digits in JSON number")
            }
            while (peek() in '0'.code..'9'.code) {
                readNumberAppendChecked(numberScratch, nextChar())
            }
        }
        when (peek()) {
            'e'.code, 'E'.code -> {
                isDecimal = true
                readNumberAppendChecked(numberScratch, nextChar())
                when (peek()) {
                    '+'.code, '-'.code -> {
                        readNumberAppendChecked(numberScratch, nextChar())
                    }
                }
                if (peek() !in '0'.code..'9'.code) {
                    throw IOException("Missing exponent digits in JSON number")
                }
                while (peek() in '0'.code..'9'.code) {
                    readNumberAppendChecked(numberScratch, nextChar())
                }
            }
        }
        // Charged as the literal source length before parsing; `-1.5e3` costs 6.
        accountOutput(numberScratch.length)
        val raw = numberScratch.toString()
        if (!isDecimal) {
            // Integer text becomes a Long when it fits. `9223372036854775808` is one past
            // Long.MAX_VALUE, so toLongOrNull yields null and the value falls through to the
            // Double 9.223372036854776E18.
            raw.toLongOrNull()?.let { return it }
        }
        val value = raw.toDoubleOrNull()
            ?: throw IOException("Could not parse JSON number")
        // Text that is valid JSON can still overflow a double; `1e999` parses to Infinity and is
        // rejected here.
        if (!value.isFinite()) {
            throw IOException("Non-finite JSON number")
        }
        return value
    }

    private fun readNumberAppendChecked(builder: StringBuilder, c: Int) {
        // The check runs before appending, so at most MAX_NUMBER_CHARS characters are kept and the
        // 129th throws.
        if (builder.length >= MAX_NUMBER_CHARS) {
            throw IOException("JSON number exceeds $MAX_NUMBER_CHARS characters")
        }
        builder.append(c.toChar())
    }

    /**
     * Expects the opening quote to be consumed already; it returns the decoded contents and leaves
     * pos just past the closing quote.
     */
    private fun readStringAfterQuote(maxChars: Int): String {
        val out = stringScratch
        out.setLength(0)
        fun appendChecked(length: Int, write: (Int) -> Unit) {
            // Written as a subtraction so that out.length + length cannot overflow Int; write
            // receives the current length, but the callers ignore it.
            if (length > maxChars || out.length > maxChars - length) {
                throw IOException("JSON string exceeds allowed size")
            }
            write(out.length)
        }
        // Copies runs of plain characters in bulk, stopping only at a quote, a backslash or a
        // control character below 0x20.
        while (pos < limit || refill()) {
            val start = pos
            var end = start
            while (end < limit) {
                val c = buffer[end]
                if (c == '"' || c == '\\' || c.code < 0x20) break
                end++
            }
            // No stopper was found before the end of the buffer, so the whole tail is copied and
            // the loop refills; one string may span many refills.
            if (end == limit) {
                val length = limit - start
                appendChecked(length) { out.append(buffer, start, length) }
                pos = limit
                continue
            }
            if (end > start) {
                val length = end - start
                appendChecked(length) { out.append(buffer, start, length) }
            }
            // Consumes the stopping character. buffer[end] is still valid below because no refill
            // has happened yet.
            pos = end + 1
            when (buffer[end]) {
                '"' -> {
                    val value = out.toString()
                    // After a string larger than the threshold, the scratch builder is dropped, so
                    // one large value does not keep a big array alive for the reader's lifetime.
                    if (out.capacity() > SCRATCH_SHRINK_THRESHOLD) {
                        stringScratch = StringBuilder(256)
                    } else {
                        out.setLength(0)
                    }
                    return value
                }
                '\\' -> {
                    // Reserves room for the one decoded character before the escape is read, so
                    // escapes count against maxChars like plain characters.
                    appendChecked(1) { }
                    when (val esc = nextChar()) {
                        '"'.code -> out.append('"')
                        '\\'.code -> out.append('\\')
                        '/'.code -> out.append('/')
                        'b'.code -> out.append('\b')
                        'f'.code -> out.append('\u000C')
                        'n'.code -> out.append('\n')
                        'r'.code -> out.append('\r')
                        't'.code -> out.append('\t')
                        'u'.code -> out.append(readUnicodeEscape())
                        -1 -> throw IOException("Unterminated JSON escape sequence")
                        else -> throw IOException("Invalid JSON escape '\\${esc.toChar()}'")
                    }
                }
                else -> throw IOException("Unescaped control character in JSON string")
            }
        }
        throw IOException("Unterminated JSON string")
    }

    private fun readUnicodeEscape(): Char {
        var value = 0
        repeat(4) {
            val digit = hexDigit(nextChar())
            if (digit < 0) {
                throw IOException("Invalid unicode escape in JSON string")
            }
            value = (value shl 4) or digit
        }
        return value.toChar()
    }

    /**
     * Checks scalars strictly, as the reading path does, but keeps nothing and charges no output
     * budget; containers go through the looser bracket scan.
     */
    private fun skipValue() {
        when (val c = peek()) {
            '"'.code -> {
                nextChar()
                skipStringAfterQuote()
            }
            't'.code -> {
                nextChar()
                expectLiteral("rue")
            }
            'f'.code -> {
                nextChar()
                expectLiteral("alse")
            }
            'n'.code -> {
                nextChar()
                expectLiteral("ull")
            }
            '-'.code, in '0'.code..'9'.code -> skipNumber()
            '{'.code, '['.code -> skipContainer()
            else -> throw IOException("Unexpected token ${describeChar(c)} while skipping JSON value")
        }
    }

    /**
     * Applies the same grammar checks as readNumber but builds no text and has no length cap,
     * since nothing is kept.
     */
    private fun skipNumber() {
        if (peek() == '-'.code) nextChar()
        when (nextChar()) {
            '0'.code -> if (peek() in '0'.code..'9'.code) {
                throw IOException("Invalid leading zero in JSON number")
            }
            in '1'.code..'9'.code -> while (peek() in '0'.code..'9'.code) nextChar()
            else -> throw IOException("Invalid JSON number")
        }
        if (peek() == '.'.code) {
            nextChar()
            if (peek() !in '0'.code..'9'.code) throw IOException("Invalid JSON number")
            while (peek() in '0'.code..'9'.code) nextChar()
        }
        if (peek() == 'e'.code || peek() == 'E'.code) {
            nextChar()
            if (peek() == '+'.code || peek() == '-'.code) nextChar()
            if (peek() !in '0'.code..'9'.code) throw IOException("Invalid JSON number")
            while (peek() in '0'.code..'9'.code) nextChar()
        }
    }

    private fun skipStringAfterQuote() {
        // Uses the same run scan as readStringAfterQuote but only moves pos, so skipped strings
        // have no length limit and allocate nothing.
        while (pos < limit || refill()) {
            var end = pos
            while (end < limit) {
                val c = buffer[end]
                if (c == '"' || c == '\\' || c.code < 0x20) break
                end++
            }
            if (end == limit) {
                pos = limit
                continue
            }
            val c = buffer[end]
            pos = end + 1
            when (c) {
                '"' -> return
                '\\' -> when (val esc = nextChar()) {
                    '"'.code, '\\'.code, '/'.code, 'b'.code, 'f'.code, 'n'.code, 'r'.code, 't'.code -> Unit
                    'u'.code -> repeat(4) {
                        if (hexDigit(nextChar()) < 0) {
                            throw IOException("Invalid unicode escape in skipped JSON string")
                        }
                    }
                    -1 -> throw IOException("Unterminated escape in skipped JSON string")
                    else -> throw IOException("Invalid escape '\\${esc.toChar()}' in skipped JSON string")
                }
                else -> if (c.code < 0x20) {
                    throw IOException("Unescaped control character in skipped JSON string")
                }
            }
        }
        throw IOException("Unterminated skipped JSON string")
    }

    // Skips a whole object or array, tracking only the expected closing brackets.
    private fun skipContainer() {
        // Checks only that brackets pair up and that strings are well formed. Strings are skipped
        // whole, so brackets inside them are not counted, while commas, colons, numbers and
        // literals between brackets pass unchecked. This depth is separate from MAX_DEPTH, so a
        // skipped value may nest up to MAX_SKIP_DEPTH.
        val close = skipStack
        var depth = 0
        // The caller has peeked '{' or '[', so nextChar consumes that opener, and its matching
        // closer is pushed.
        close[depth++] = if (nextChar() == '{'.code) '}' else ']'
        while (depth > 0) {
            if (pos >= limit && !refill()) {
                throw IOException("Unterminated skipped JSON container")
            }
            var end = pos
            while (end < limit) {
                val c = buffer[end]
                if (c == '"' || c == '{' || c == '[' || c == '}' || c == ']') break
                end++
            }
            if (end == limit) {
                pos = limit
                continue
            }
            val c = buffer[end]
            pos = end + 1
            when (c) {
                '"' -> skipStringAfterQuote()
                '{' -> {
                    if (depth >= MAX_SKIP_DEPTH) throw IOException("Skipped JSON nesting exceeds $MAX_SKIP_DEPTH levels")
                    close[depth++] = '}'
                }
                '[' -> {
                    if (depth >= MAX_SKIP_DEPTH) throw IOException("Skipped JSON nesting exceeds $MAX_SKIP_DEPTH levels")
                    close[depth++] = ']'
                }
                '}', ']' -> {
                    // For example, `{]` finds ']' while '}' is on top of the stack, and throws.
                    if (close[depth - 1] != c) {
                        throw IOException("Mismatched '${c}' in skipped JSON container")
                    }
                    depth--
                }
            }
        }
    }

    private fun expectLiteral(literal: String) {
        for (ch in literal) {
            if (nextChar() != ch.code) {
                throw IOException("Invalid JSON literal")
            }
        }
    }

    private fun expectChar(c: Char) {
        val actual = nextChar()
        if (actual != c.code) {
            throw IOException("Expected '$c' but found ${describeChar(actual)}")
        }
    }

    /**
     * Skips only the four JSON whitespace characters and stops on the first other character, or at
     * end of input.
     */
    private fun skipWhitespace() {
        while (pos < limit || refill()) {
            while (pos < limit) {
                when (buffer[pos]) {
                    ' ', '\n', '\r', '\t' -> pos++
                    else -> return
                }
            }
        }
    }

    private fun drainTrailingWhitespace() {
        skipWhitespace()
        val c = peek()
        if (c != -1) {
            throw IOException("Unexpected trailing characters after JSON root: ${describeChar(c)}")
        }
    }

    /**
     * Returns -1 at end of input; -1 matches no token code, and describeChar reports it as EOF.
     */
    private fun peek(): Int {
        if (pos >= limit && !refill()) return -1
        return buffer[pos].code
    }

    private fun nextChar(): Int {
        if (pos >= limit && !refill()) return -1
        return buffer[pos++].code
    }

    /**
     * Resets pos before reading, which discards anything unread, so callers invoke it only when
     * pos >= limit. Zero-length reads are retried, and a negative count means end of input.
     */
    private fun refill(): Boolean {
        pos = 0
        do {
            limit = reader.read(buffer, 0, buffer.size)
        } while (limit == 0)
        return limit > 0
    }

    /**
     * Compared as a subtraction to avoid Int overflow. With a limit of 10 and 8 used, requesting 3
     * gives 8 > 7 and throws, while requesting 2 fits exactly.
     */
    private fun accountOutput(chars: Int) {
        if (chars <= 0) return
        if (outputChars > maxOutputChars - chars) {
            throw IOException("Projected JSON exceeds $maxOutputChars character limit")
        }
        outputChars += chars
    }

    /**
     * -1 marks any non-hex character, including EOF.
     */
    private fun hexDigit(c: Int): Int = when (c) {
        in '0'.code..'9'.code -> c - '0'.code
        in 'a'.code..'f'.code -> c - 'a'.code + 10
        in 'A'.code..'F'.code -> c - 'A'.code + 10
        else -> -1
    }

    private fun describeChar(c: Int): String = if (c == -1) "EOF" else "'${c.toChar()}'"

    companion object {
        const val DEFAULT_MAX_OUTPUT_CHARS = 8 * 1024 * 1024
        /**
         * Depth 0 is the root object; a container reached at depth 65 throws.
         */
        private const val MAX_DEPTH = 64
        private const val MAX_NUMBER_CHARS = 128
        private const val MAX_KEY_CHARS = 16 * 1024
        private const val MAX_SKIP_DEPTH = 1024
        private const val SCRATCH_SHRINK_THRESHOLD = 64 * 1024
    }
}
