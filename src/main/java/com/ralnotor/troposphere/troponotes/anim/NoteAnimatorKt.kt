/*
 * Animation timings in milliseconds; the minimum is a Float so it compares directly with computed
 * durations.
 */
@file:JvmName("NoteAnimatorKt")

package com.ralnotor.troposphere.troponotes.anim

const val MIN_ANIMATION_DURATION = 100.0f

const val EXPAND_ANIMATION_DURATION = 300L

const val COLLAPSE_ANIMATION_DURATION = 250L
