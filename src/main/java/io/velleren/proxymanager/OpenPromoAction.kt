/*
 * Function object that forwards each invocation to MainPresenter.openPromo.
 */
package io.velleren.proxymanager

class OpenPromoAction(private val presenter: MainPresenter) : () -> Unit {

  override fun invoke() {
    presenter.openPromo()
  }
}
