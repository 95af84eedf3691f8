/*
 * Declares one compile-time integer constant and nothing else.
 */
package androidx.lifecycle.w;

public final class a_2 {
    public static final int a = 2131231081;
}
