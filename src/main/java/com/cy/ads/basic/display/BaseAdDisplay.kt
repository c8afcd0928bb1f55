/*
 * Base for ad displays: both show overloads do nothing unless a subclass overrides them.
 */
package com.cy.ads.basic.display

import android.app.Activity
import android.view.ViewGroup

abstract class BaseAdDisplay : AdController {

    open fun show(activity: Activity) {

    }

    open fun show(viewGroup: ViewGroup) {

    }

}
