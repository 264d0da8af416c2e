/*
 * Builds random strings and lists by drawing elements uniformly, with repeats allowed, from a
 * population using the calling thread's random generator.
 */
package org.obredor.atlaskerb.utils;

import io.vavr.collection.CharSeq;
import io.vavr.collection.List;
import io.vavr.collection.Seq;

import java.util.concurrent.ThreadLocalRandom;

public class RandomUtils {

    public static String randomAlphanumeric(int length) {
        // Joins digits, lowercase and uppercase letters into one 62-character set.
        CharSeq alNumCharSet = List.of(
                CharSeq.rangeClosed('0', '9'),
                CharSeq.rangeClosed('a', 'z'),
                CharSeq.rangeClosed('A', 'Z'))
                .fold(CharSeq.empty(), CharSeq::appendAll);
        return CharSeq.ofAll(sampleWithReplacement(alNumCharSet, length)).toString();

    }

    public static <T> List<T> sampleWithReplacement(Iterable<T> population, int size) {
        return sampleWithReplacement(List.ofAll(population), size);
    }

    public static <T> List<T> sampleWithReplacement(Seq<T> population, int n) {
        // Each draw is independent, so duplicates can occur; a non-empty n with an empty
        // population makes nextInt throw.
        return List.fill(n, () -> population.get(ThreadLocalRandom.current().nextInt(population.size())));
    }

}
