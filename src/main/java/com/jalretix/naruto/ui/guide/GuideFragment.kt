package com.jalretix.naruto.ui.guide

import androidx.fragment.app.Fragment

import com.jalretix.naruto.R

/**
 * Tells how a pack gets into the game.
 */
class GuideFragment : Fragment(R.layout.fragment_guide)
