package com.elririx.claysdk.api

/** JUnit category of the tests that create a VirgilCrypto, whose native library is built for x86-64 only. */
interface NeedsVirgilNative
