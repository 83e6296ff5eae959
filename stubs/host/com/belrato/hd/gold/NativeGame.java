// Stand-in for the game's native library (the host): the shadows of the classes that declare
// native methods record each call here, as "name[arg, ...]", for tests and the run command.
package com.belrato.hd.gold;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeGame {
    public static final List<String> calls = new ArrayList<>();

    private NativeGame() {
    }

    public static void record(String name, Object... args) {
        calls.add(name + Arrays.toString(args));
    }
}
