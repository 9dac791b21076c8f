/*
 * Two scan helpers: rethrowIfCancelled lets interruption, cancellation and ScanOutputException
 * escape unchanged, and trimEdgeWhitespace strips a wider character set than String.trim.
 */
package com.velrelia.launcher.safbridge;

import android.os.OperationCanceledException;

public final class LibraryScannerKt {
    /**
     * Rethrows interruptions, cancellations and scan output failures unchanged; other exceptions
     * are left to the caller.
     */
    static final void rethrowIfCancelled(final Exception e) {
        if ((e instanceof InterruptedException) || (e instanceof OperationCanceledException) || (e instanceof ScanOutputException)) {
            // sneakyThrow always throws, so this throw is never reached; with T fixed to
            // RuntimeException the checked exception needs no throws clause.
            throw LibraryScannerKt.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Trims leading and trailing whitespace, space characters and byte order marks.
     */
    static final String trimEdgeWhitespace(final String $this$trimEdgeWhitespace) {
        final int length = $this$trimEdgeWhitespace.length();
        int startIndex = 0;
        int endIndex = length - 1;
        boolean startFound = false;
        while (startIndex <= endIndex) {
            final char index = startFound ? $this$trimEdgeWhitespace.charAt(endIndex) : $this$trimEdgeWhitespace.charAt(startIndex);
            boolean match = Character.isWhitespace(index) || Character.isSpaceChar(index) || index == '\ufeff';
            if (!startFound) {
                if (!match) {
                    startFound = true;
                } else {
                    ++startIndex;
                }
            } else {
                if (!match) {
                    break;
                }
                --endIndex;
            }
        }
        // For empty or all-blank input startIndex ends at endIndex + 1, so an empty string is
        // returned; a null input fails at length().
        return $this$trimEdgeWhitespace.subSequence(startIndex, endIndex + 1).toString();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
