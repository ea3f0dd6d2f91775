/*
 * Shows a short toast of a string resource using the application context.
 */
package app.newhome.adapter

import android.widget.Toast
import com.blankj.utilcode.util.Utils

fun showToast(resId: Int) = Toast.makeText(Utils.getApp(), Utils.getApp().getText(resId), Toast.LENGTH_SHORT).show()
