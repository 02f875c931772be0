@file:JvmName("EnvironmentKt")

package com.dalverix.typerks.util

// This line chooses the environment for the whole app: the system property "typerks.environment"
// names it (LOCAL for the stand-in of stubs/), else PRODUCTION.
val environment = Environment.valueOf(System.getProperty("typerks.environment", Environment.PRODUCTION.name));
