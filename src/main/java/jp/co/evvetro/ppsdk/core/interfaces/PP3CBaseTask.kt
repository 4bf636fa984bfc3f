/*
 * Base class for tasks that carry a fixed ID given at construction. Each subclass does its work in
 * doTask, while the mutable fields track prerequisite task IDs, their count and a work-state flag.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Context

import java.io.IOException

import org.json.JSONException

@Suppress("ConvertSecondaryConstructorToPrimary")
abstract class PP3CBaseTask  {
    /** タスクID インスタンスを生成するときに設定する*/
    val mTaskId: String
    /** 先行処理のタスク数管理 */
    var mPreTaskNum = 0

    /** タスク実行状態取得　*/
     var mGetWorkState = false

    /** 事前処理のタスクを配列で管理し、taskIDを設定することでタスクの完了状態を判定している */
    var mPreTasks = ArrayList<String>()


    constructor(taskId: String) {
        mTaskId = taskId
    }

    /** タスク処理 タスクの処理は実装している各タスクに記載する*/
    @Throws(IOException::class, JSONException::class)
    abstract fun doTask(context: Context): Int
}
