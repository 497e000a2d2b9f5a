package cn.telmeren.game.libElixir.util;

public class StringUtils
{
    /** true for null or "" */
    public static boolean isEmpty(String str)
    {
        return str == null || str.length() == 0;
    }
}
