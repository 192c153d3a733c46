package com.quavaren.kbia2;

public final class BuildConfig {
}
