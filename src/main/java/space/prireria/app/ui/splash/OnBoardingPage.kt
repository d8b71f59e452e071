/*
 * Holds three resource ids for one onboarding slide, passed as Serializable.
 */
package space.prireria.app.ui.splash

import java.io.Serializable

data class OnBoardingPage(
  val image: Int,
  val title: Int,
  val description: Int
) : Serializable
