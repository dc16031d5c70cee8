package com.valbezo

import android.app.Activity

/** The app's launcher activity, and the target of [RestartActivity]. */
class MainActivity : Activity()
