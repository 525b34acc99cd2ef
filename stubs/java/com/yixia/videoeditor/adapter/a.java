// Stand-in for the video editor library's result callback: a(...) on success with the output path first, b(...) on failure; called on the main looper.
package com.yixia.videoeditor.adapter;

public abstract class a {

    protected abstract void a(Object... args);

    protected abstract void b(Object... args);
}
