package com.dorrafen.aitalk

import java.io.IOException

/** Signals that a share was cancelled. */
internal class ShareCancelled : IOException("cancelled")
