package com.dylanc.callbacks;

public final class BuildConfig {
}
