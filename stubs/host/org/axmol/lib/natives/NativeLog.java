// Stand-in for the Axmol engine's native (C++) half: the shadows of the glue's native methods
// hand each call here, so the tests and the example see what came back.
package org.axmol.lib.natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeLog {
    private static final List<Object[]> sCalls = new ArrayList<>();

    private NativeLog() {
    }

    public static synchronized void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        sCalls.add(call);
    }

    /** The arguments of the latest call of the named native method, or null when none came. */
    public static synchronized Object[] last(String name) {
        for (int i = sCalls.size() - 1; i >= 0; i--) {
            if (sCalls.get(i)[0].equals(name)) {
                return Arrays.copyOfRange(sCalls.get(i), 1, sCalls.get(i).length);
            }
        }
        return null;
    }

    public static synchronized void clear() {
        sCalls.clear();
    }
}
