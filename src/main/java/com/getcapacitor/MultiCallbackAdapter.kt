/*
 * One adapter implements several callback interfaces, and the kind fixed at construction picks
 * which body a(), postResult() and invoke() run, with source cast to the type that body expects.
 * b(), commitContent() and j() ignore kind and always cast source the same way. The largest body
 * in a() finds the first delimiter at or after a start index and returns the match position with
 * its length. Source must hold the type its kind needs, or the cast throws.
 */
package com.getcapacitor

import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest

import com.getcapacitor.plugin.SystemBars
import com.velrelia.launcher.assetguard.`WebViewStartup$start$1`
import com.velrelia.launcher.gamepadinput.GamepadInputPlugin
import com.velrelia.launcher.linktransport.LinkTransportPlugin
import com.velrelia.launcher.safbridge.BackupSync
import com.velrelia.launcher.safbridge.LinkTls

import e0.t0_2
import e0.w1_2

// Callback shared by several call sites; [kind] picks the body that runs.
class MultiCallbackAdapter(
    @JvmField val kind: Int,
    @JvmField val source: Any?
) : r_2, e0.x_2, p1.q_2, p1.p_2, p1.l_2 {
    /**
     * Kind 4 delegates to the gamepad plugin, kind 13 searches for single characters, and every
     * other kind treats source as a list of delimiter strings.
     */
    override fun a(first: Any?, second: Any?): Any? {
        when (kind) {
            4 -> {
                return GamepadInputPlugin.pinnedTlsFor(source as GamepadInputPlugin, first as String, second as JSObject)
            }

            13 -> {
                // Index of the first delimiter char at or after the start index, paired with length 1.
                val chars = source as CharArray
                val input = first as CharSequence
                val startIndex = second as Int
                val index = x1.e_2.o0(input, chars, startIndex, false)
                // A negative index means no delimiter was found; the length is always 1 because
                // each delimiter is one character.
                return if (index < 0) null else f1.c_2(index, 1)
            }

            else -> {
                // Index of the first delimiter string at or after the start index, paired with its length.
                val list = source as List<*>
                val input = first as CharSequence
                var startIndex = second as Int
                val size = list.size
                val match: f1.c_2?
                if (size == 1) {
                    val count = list.size
                    if (count == 0) {
                        throw NoSuchElementException("List is empty.")
                    }
                    if (count != 1) {
                        throw IllegalArgumentException("List has more than one element.")
                    }
                    val pattern = list[0] as String
                    val index = x1.e_2.n0(input, pattern, startIndex, false, 4)
                    match = if (index >= 0) f1.c_2(index, pattern) else null
                } else {
                    // A negative start is clamped to 0 before the scan range is built, so the
                    // first position tested is never negative.
                    startIndex = if (startIndex < 0) 0 else startIndex
                    val range: u1.a_2 = u1.c_2(startIndex, input.length, 1)
                    val last = range.b
                    var found: f1.c_2? = null
                    // String and other CharSequence inputs use different region-match helpers, but
                    // both loops work the same way. Each position is tested against every
                    // delimiter in list order, and the first hit wins. Example: list ["ab","a"],
                    // input "xab", start 0. Position 0 matches nothing, and at position 1 "ab" is
                    // tried first and matches, so the result is (1, 2).
                    if (input is String) {
                        if (startIndex <= last) {
                            while (true) {
                                val delimiter = list.firstOrNull { candidate ->
                                    x1.m.d0(
                                        0,
                                        startIndex,
                                        (candidate as String).length,
                                        candidate,
                                        input,
                                        false
                                    )
                                } as String?
                                if (delimiter != null) {
                                    found = f1.c_2(startIndex, delimiter)
                                    break
                                }
                                // The loop stops after it tests the last position in the range, so
                                // startIndex never goes past it.
                                if (startIndex == last) {
                                    break
                                }
                                startIndex++
                            }
                        }
                    } else {
                        if (startIndex <= last) {
                            while (true) {
                                val delimiter = list.firstOrNull { candidate ->
                                    x1.e_2.s0(
                                        candidate as String,
                                        input,
                                        startIndex,
                                        candidate.length,
                                        false
                                    )
                                } as String?
                                if (delimiter != null) {
                                    found = f1.c_2(startIndex, delimiter)
                                    break
                                }
                                if (startIndex == last) {
                                    break
                                }
                                startIndex++
                            }
                        }
                    }
                    match = found
                }
                if (match == null) {
                    return null
                }
                // The matched delimiter string becomes its length, so every branch of a() returns
                // a position paired with a length.
                return f1.c_2(match.a, (match.b as String).length)
            }
        }
    }

    /**
     * On grant, every resource the request asked for is passed back; there is no partial grant.
     */
    override fun b(granted: Boolean) {
        val request = source as PermissionRequest
        if (granted) {
            request.grant(request.getResources())
        } else {
            request.deny()
        }
    }

    /**
     * Flag bit 1 on N_MR1 and later asks for permission first, and if that throws the method
     * returns false without inserting anything. The caller's opts bundle is copied, not modified,
     * before the content info is added.
     */
    fun commitContent(info: androidx.emoji2.text.s_2, flags: Int, opts: Bundle?): Boolean {
        val target = source as j.y
        var bundle = opts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags and 1) != 0) {
            try {
                (info.b as g0.f_2).c()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }

            val parcelable = (info.b as g0.f_2).a() as Parcelable
            bundle = if (opts == null) Bundle() else Bundle(opts)
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }

        val contentInfo = info.b as g0.f_2
        val clipData = ClipData(contentInfo.description, ClipData.Item(contentInfo.b()))
        val builder: e0.d_2
        // Which builder type is used depends on the SDK level, but each gets the same clip data
        // and the value 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder = androidx.emoji2.text.s_2(clipData, 2)
        } else {
            val compatBuilder = e0.e_2()
            builder = compatBuilder
            compatBuilder.b = clipData
            compatBuilder.c = 2
        }

        builder.t(contentInfo.d())
        builder.setExtras(bundle)
        val remaining = t0_2.g(target, builder.build())
        // Returns true only when t0_2.g returns null for the built content.
        return remaining == null
    }

    /**
     * Kind 10 hands the result straight to the startup callback. Otherwise the result is posted to
     * the main looper, so the nested adapter in source handles it on the main thread.
     */
    fun postResult(result: x0.p_2) {
        when (kind) {
            10 -> {
                (source as `WebViewStartup$start$1`).onResult(result)
            }

            else -> {
                val adapter = source as MultiCallbackAdapter
                Handler(Looper.getMainLooper()).post(a1.c_2(adapter, result, 12))
            }
        }
    }

    override fun invoke(arg: Any?): Any? {
        when (kind) {
            5 -> {
                return LinkTransportPlugin.pinnedTlsFor(source as LinkTransportPlugin, arg as String)
            }

            6 -> {
                return BackupSync.mapEntry(source as String, arg as String)
            }

            7 -> {
                return LinkTls.pinnedNumericBlock(source as LinkTls, arg as String)
            }

            // A collection that contains itself prints a placeholder for that element instead of
            // recursing forever.
            9 -> {
                return if (arg === source as g1.d_2) "(this Collection)" else arg.toString()
            }

            else -> {
                val supplier = source as androidx.activity.ValueSupplier
                return supplier.invoke()
            }
        }
    }

    /**
     * This method ignores kind; source must be the SystemBars plugin, which handles the insets.
     */
    override fun j(view: View?, insets: w1_2?): w1_2? {
        return SystemBars.c(source as SystemBars, view, insets)
    }
}
