package cn.drarozo.paopao.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** 登录会话所在的 DataStore（files/datastore/session.preferences_pb），进程内单例。 */
val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
