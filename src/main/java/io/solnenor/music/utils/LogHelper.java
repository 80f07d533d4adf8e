package io.solnenor.music.utils;

import android.util.Log;

public class LogHelper {

    public static String makeLogTag(Class cls) {
        return "music_" + cls.getSimpleName();
    }

    public static void d(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void w(String tag, Object... messages) {
        Log.w(tag, join(messages));
    }

    private static String join(Object... messages) {
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            sb.append(m);
        }
        return sb.toString();
    }
}
