@file:JvmName("EnvironmentKt")

package com.dalverix.typerks.util

// Change this line to change environment (there is a single constant line that needs to change for the whole app).
val environment = Environment.PRODUCTION;
