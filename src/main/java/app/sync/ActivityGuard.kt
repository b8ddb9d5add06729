/*
 * Takes an activity at construction but, with no val or body, keeps no reference to it.
 */
package app.sync

import androidx.appcompat.app.AppCompatActivity

class ActivityGuard(activity: AppCompatActivity)
