/*
 * Shows one onboarding slide: newInstance stores an OnBoardingPage in the arguments under the
 * class's simple name, onCreate reads it back into page, and onViewCreated fills the inflated
 * layout's image and two text views from the page's resource ids. The fragment must be built
 * through newInstance, since onCreate reads the page before any view exists and has no fallback.
 */
package space.prireria.app.ui.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import space.prireria.app.R

class OnboardingSlideFragment : Fragment() {
  private lateinit var page: OnBoardingPage

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A missing argument makes this cast fail, because null cannot be cast to the non-null type.
    page = arguments?.getSerializable(OnBoardingPage::class.java.simpleName) as OnBoardingPage
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.on_boarding_slide, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // 바인딩은 꼭 onCreateView() 이후에!!
    val image = this.view!!.findViewById<ImageView>(R.id.oss_image)
    image.setImageResource(page.image)

    val title = this.view!!.findViewById<TextView>(R.id.oss_title)
    title.setText(page.title)

    val description = this.view!!.findViewById<TextView>(R.id.oss_description)
    description.setText(page.description)

  }

  companion object {
    fun newInstance(page: OnBoardingPage) =
      OnboardingSlideFragment().apply {
        arguments = Bundle().apply {
          putSerializable( OnBoardingPage::class.java.simpleName, page);

        }
      }
  }
}
