/*
 * Runs a check-in for the given token through the app-wide check-in store and reports the result
 * to the user as a short toast.
 */
package cn.drarozo.paopao.ui.study

import android.content.Context
import android.widget.Toast
import cn.drarozo.paopao.PaopaoApp
import cn.drarozo.paopao.data.CheckinStore

suspend fun checkinAndShowResult(token: String, context: Context) {
    // Done shows its streak count, AlreadyChecked uses fixed text, and GoalNotReached and Failed
    // show the message carried by the outcome.
    when (val res = PaopaoApp.instance.checkins.checkin(token)) {
        is CheckinStore.CheckinOutcome.Done ->
            Toast.makeText(context, "打卡成功，已连续 ${res.streak} 天", Toast.LENGTH_SHORT).show()
        is CheckinStore.CheckinOutcome.AlreadyChecked ->
            Toast.makeText(context, "今日已打卡", Toast.LENGTH_SHORT).show()
        is CheckinStore.CheckinOutcome.GoalNotReached ->
            Toast.makeText(context, res.message, Toast.LENGTH_SHORT).show()
        is CheckinStore.CheckinOutcome.Failed ->
            Toast.makeText(context, res.message, Toast.LENGTH_SHORT).show()
    }
}
