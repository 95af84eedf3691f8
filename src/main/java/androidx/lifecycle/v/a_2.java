/*
 * Declares one compile-time integer constant and nothing else.
 */
package androidx.lifecycle.v;

public final class a_2 {
    public static final int a = 2131231079;
}
