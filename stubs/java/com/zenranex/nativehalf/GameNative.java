// Stand-in for the game engine's native half: where libgame (stubs/native/game.c) records each GameSDK callback and finds the player id.
package com.zenranex.nativehalf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameNative {

    /** Each native call as its name and arguments joined by "|", e.g. "initCb|1|215000000". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** The player id cstvGetUserInfoStrCallBack answers; a run sets it. */
    public static volatile String playerId;

    private GameNative() {
    }
}
