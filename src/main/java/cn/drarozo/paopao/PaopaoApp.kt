/*
 * Builds the process-wide object graph once in onCreate and exposes it through the companion
 * instance. The session store feeds the API client, which most repositories take. The local
 * database, its repository and the sync engine are created last. A background coroutine then
 * initializes them and triggers a sync if a user is stored. The practice repository receives a
 * lambda that reads the database only when it is invoked, not when the repository is constructed.
 */
package cn.drarozo.paopao

import android.app.Application
import cn.drarozo.paopao.data.AiRepository
import cn.drarozo.paopao.data.ApiClient
import cn.drarozo.paopao.data.AuthRepository
import cn.drarozo.paopao.data.BanksRepository
import cn.drarozo.paopao.data.CatalogRepository
import cn.drarozo.paopao.data.CheckinStore
import cn.drarozo.paopao.data.ContinuePracticeStore
import cn.drarozo.paopao.data.MeRepository
import cn.drarozo.paopao.data.MessageReadStore
import cn.drarozo.paopao.data.PracticeRepository
import cn.drarozo.paopao.data.PracticeViewStore
import cn.drarozo.paopao.data.ReportRepository
import cn.drarozo.paopao.data.SessionStore
import cn.drarozo.paopao.data.SettingsRepository
import cn.drarozo.paopao.data.TelemetryRepository
import cn.drarozo.paopao.data.UserPapersRepository
import cn.drarozo.paopao.data.UserSettingsStore
import cn.drarozo.paopao.data.VipStore
import cn.drarozo.paopao.data.local.DeviceIdentity
import cn.drarozo.paopao.data.local.LfcsDatabase
import cn.drarozo.paopao.data.local.LfcsRepository
import cn.drarozo.paopao.data.local.SyncEngine
import cn.drarozo.paopao.dev.CrashRecorder
import cn.drarozo.paopao.dev.PaopaoTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 进程级单例承载全部 repository。
 */
class PaopaoApp : Application() {
    companion object {
        /**
         * Assigned at the start of onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: PaopaoApp
            private set
    }

    lateinit var sessionStore: SessionStore
    lateinit var api: ApiClient
    lateinit var auth: AuthRepository
    lateinit var settings: SettingsRepository
    lateinit var userSettings: UserSettingsStore
    lateinit var continuePractice: ContinuePracticeStore
    lateinit var catalog: CatalogRepository
    lateinit var practice: PracticeRepository
    lateinit var report: ReportRepository
    lateinit var banks: BanksRepository
    lateinit var me: MeRepository
    lateinit var messageReads: MessageReadStore
    lateinit var practiceView: PracticeViewStore
    lateinit var checkins: CheckinStore
    lateinit var vip: VipStore
    lateinit var ai: AiRepository
    lateinit var userPapers: UserPapersRepository
    lateinit var telemetry: TelemetryRepository

    // 离线优先底座：本地数据库 + 仓库 + 同步引擎
    lateinit var lfcsDb: LfcsDatabase
    lateinit var lfcs: LfcsRepository
    lateinit var lfcsSync: SyncEngine

    // 后台 fire-and-forget 作用域(SupervisorJob + IO)，不随页面生命周期取消
    val answerWriteScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Set before any store is built, so code run later in onCreate can already reach the
        // instance.
        instance = this
        // 启动先初始化追溯与崩溃记录器
        PaopaoTrace.init(this)
        CrashRecorder.install(this)
        sessionStore = SessionStore(this)
        api = ApiClient(sessionStore)
        messageReads = MessageReadStore(api)
        // settings 先于 userSettings 构造(后者依赖前者)
        settings = SettingsRepository(api)
        userSettings = UserSettingsStore(this, settings, sessionStore)
        continuePractice = ContinuePracticeStore(this)
        // Needs userSettings and continuePractice, which is why both are constructed above this
        // line.
        auth = AuthRepository(api, sessionStore, userSettings, continuePractice)
        catalog = CatalogRepository(api)
        // 「已答 uids」来源：取本地 Room 已答集；userId 取 SessionStore.user().id.toLongOrNull()，缺失时为 0；
        // 结果为空或出错时返回 null
        practice = PracticeRepository(api) { bankId ->
            runCatching {
                // For example, a stored id "42" gives 42L, while a non-numeric id or no stored
                // user gives 0L.
                val userId = sessionStore.user()?.id?.toLongOrNull() ?: 0L
                // If the lambda runs before lfcsDb is assigned below, the lateinit access throws,
                // runCatching catches it, and the result is null, as it is for an empty set.
                lfcsDb.answerDao().answeredUids(userId, bankId).toSet().ifEmpty { null }
            }.getOrNull()
        }
        practiceView = PracticeViewStore(this)
        report = ReportRepository(api)
        banks = BanksRepository(api)
        me = MeRepository(api)
        checkins = CheckinStore()
        vip = VipStore()
        ai = AiRepository(api)
        userPapers = UserPapersRepository(api)
        telemetry = TelemetryRepository(api)

        lfcsDb = LfcsDatabase.get(this)
        lfcs = LfcsRepository(lfcsDb, DeviceIdentity.deviceId(this))
        lfcsSync = SyncEngine(lfcsDb, lfcs, api, DeviceIdentity.deviceId(this))
        // DB 初始化与设备自检在后台进行，不阻塞主线程启动
        answerWriteScope.launch {
            try {
                // If init throws, selfCheck is skipped; the exception is swallowed so the sync
                // trigger below still runs.
                lfcs.init()
                DeviceIdentity.selfCheck(this@PaopaoApp, lfcsDb)
            } catch (e: Exception) {
            }
            // 已登录时冷启补推一轮同步
            if (sessionStore.user() != null) lfcsSync.trigger()
        }
    }
}
