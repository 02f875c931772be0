/*
 * Typed accessors over an Android SharedPreferences store, written as extension properties so any
 * instance reads and writes a setting like a field, with each property mapped to one private
 * string key. Getters return a fixed default when the key is absent. Setters commit with apply(),
 * which updates the in-memory values at once and writes to disk later, so a read right after a
 * write already sees the new value. For the nullable string properties, assigning null removes the
 * key, so the next read falls back to the getter's default.
 */
package com.dalverix.typerks.util

import android.annotation.SuppressLint
import android.content.SharedPreferences

const val PREFS_FILE = "shared_prefs"
var SharedPreferences.v3Migration: Boolean
    get(){
        return getBoolean(V3_MIGRATION, false)
    }
    @SuppressLint("ApplySharedPref")
    set(value){
        val prefsEditor = edit()
        prefsEditor.putBoolean(V3_MIGRATION, value)
        prefsEditor.apply() // do in background
    }
/**
 * Defaults to true, so an install that never wrote this key reads as showing the tutorial; only an
 * explicit write of false turns it off.
 */
var SharedPreferences.showTutorial: Boolean
    get(){
        return getBoolean(SHOW_TUTORIAL_KEY, true)
    }
    @SuppressLint("ApplySharedPref")
    set(value){
        val prefsEditor = edit()
        prefsEditor.putBoolean(SHOW_TUTORIAL_KEY, value)
        prefsEditor.apply() // do in background
    }

var SharedPreferences.userCVT: String?
    get(){
        return getString(USER_CVT_KEY,null)
    }
    @SuppressLint("ApplySharedPref")
    set(value){
        // Null removes the key instead of storing a value; the getter then returns its null
        // default, so a cleared value and a never-set value read back the same.
        if(value == null){
            val prefsEditor = edit()
            prefsEditor.remove(USER_CVT_KEY)
            prefsEditor.apply()
        } else {
            val prefsEditor = edit()
            prefsEditor.putString(USER_CVT_KEY, value)
            prefsEditor.apply() // do in background
        }
    }
/**
 * The key names are private, so these entries are reachable only through the accessors in this
 * file.
 */
private const val USER_CVT_KEY = "UserCVT"


var SharedPreferences.programToken: String?
    get(){
        return getString(PROGRAM_TOKEN_KEY,null)
    }
    @SuppressLint("ApplySharedPref")
    set(value){
        if(value == null){
            val prefsEditor = edit()
            prefsEditor.remove(PROGRAM_TOKEN_KEY)
            prefsEditor.apply()
        }else{
            val prefsEditor = edit()
            prefsEditor.putString(PROGRAM_TOKEN_KEY, value)
            prefsEditor.apply() // do in background
        }
    }

const val SENT_TOKEN_TO_SERVER = "sentTokenToServer"
const val REGISTRATION_COMPLETE = "registrationComplete"

private const val PROGRAM_TOKEN_KEY = "ProgramToken"
/**
 * Unlike the other string properties, this getter's default is not null: after programKey = null
 * removes the key, reading it back gives that default rather than null.
 */
var SharedPreferences.programKey: String?
get(){
    return getString(PROGRAM_KEY_KEY,"")
}
@SuppressLint("ApplySharedPref")
set(value){
    if(value == null){
        val prefsEditor = edit()
        prefsEditor.remove(PROGRAM_KEY_KEY)
        prefsEditor.apply()
    }else{
        val prefsEditor = edit()
        prefsEditor.putString(PROGRAM_KEY_KEY, value)
        prefsEditor.apply() // do in background
    }
}
private const val PROGRAM_KEY_KEY = "ProgramKey"


var SharedPreferences.memberKey: String?
    get(){
        return getString(MEMBER_KEY_KEY,null)
    }
    @SuppressLint("ApplySharedPref")
    set(value){
        if(value == null){
            val prefsEditor = edit()
            prefsEditor.remove(MEMBER_KEY_KEY)
            prefsEditor.apply()
        }else{
            val prefsEditor = edit()
            prefsEditor.putString(MEMBER_KEY_KEY, value)
            prefsEditor.apply() // do in background
        }
    }
private const val MEMBER_KEY_KEY = "MemberKey"
private const val V3_MIGRATION = "V3Migration"
private const val SHOW_TUTORIAL_KEY = "ShowTutorial"

var SharedPreferences.postalCode: String?
    get(){
        return getString(POSTAL_CODE_KEY,null)
    }
    @SuppressLint("ApplySharedPref")
    set(value){
        if(value == null){
            val prefsEditor = edit()
            prefsEditor.remove(POSTAL_CODE_KEY)
            prefsEditor.apply()
        }else{
            val prefsEditor = edit()
            prefsEditor.putString(POSTAL_CODE_KEY, value)
            prefsEditor.apply() // do in background
        }
    }

private const val POSTAL_CODE_KEY = "PostalCode"
