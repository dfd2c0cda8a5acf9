package com.ixvoto.zhipao;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
