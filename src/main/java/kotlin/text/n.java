package kotlin.text;

import kotlin.jvm.functions.Function1;

public final class n {
    // Applies the function to the character at the given index
    public static Object a(CharSequence sequence, int index, Function1 function) {
        // The char is boxed before invoke. An index outside 0..length-1 makes charAt throw.
        return function.invoke(sequence.charAt(index));
    }
}
