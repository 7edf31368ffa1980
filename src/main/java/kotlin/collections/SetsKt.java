/*
 * Static facade that only forwards each call to SetsKt__SetsKt or SetsKt__SetsJVMKt and returns
 * their result unchanged. The private constructor prevents instances. createSetBuilder and build
 * form a pair: build takes the builder set that createSetBuilder returned.
 */
package kotlin.collections;

import java.util.HashSet;
import java.util.Set;

import kotlin.PublishedApi;
import kotlin.SinceKotlin;

import org.jetbrains.annotations.NotNull;

public final class SetsKt extends SetsKt___SetsKt {
   private SetsKt() {
   }

   @NotNull
   public static <T> Set<T> emptySet() {
      return SetsKt__SetsKt.emptySet();
   }

   @NotNull
   public static <T> Set<T> optimizeReadOnlySet(@NotNull Set<? extends T> set) {
      return SetsKt__SetsKt.optimizeReadOnlySet(set);
   }

   /**
    * PublishedApi lets inline code in other modules call this internal entry point.
    */
   @SinceKotlin(
      version = "1.3"
   )
   @PublishedApi
   @NotNull
   public static <E> Set<E> createSetBuilder(int size) {
      return SetsKt__SetsJVMKt.createSetBuilder(size);
   }

   @SinceKotlin(
      version = "1.3"
   )
   @PublishedApi
   @NotNull
   public static <E> Set<E> build(@NotNull Set<E> builder) {
      return SetsKt__SetsJVMKt.build(builder);
   }

   @NotNull
   public static <T> HashSet<T> hashSetOf(@NotNull T... elements) {
      return SetsKt__SetsKt.hashSetOf(elements);
   }

   @NotNull
   public static <T> Set<T> setOf(@NotNull T... elements) {
      return SetsKt__SetsKt.setOf(elements);
   }

   @NotNull
   public static <T> Set<T> setOf(T element) {
      return SetsKt__SetsJVMKt.setOf(element);
   }
}
