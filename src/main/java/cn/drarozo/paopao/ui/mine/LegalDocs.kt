/*
 * Maps a short document id to a display title and to the ordered lines of that in-app agreement,
 * policy, compliance, help or about text. Both public lookups first pass the id through normalize,
 * so an alias resolves the same way for the title and for the body. A when expression then picks
 * one private builder. Each builder returns a read-only list of LegalLine values, each made from
 * three strings: a line id, a style tag ("h1", "meta", "note", "h2", "p" or "li") and the text.
 * The object holds no mutable state, so the two lookups can be called in any order and any number
 * of times.
 */
package cn.drarozo.paopao.ui.mine

/**
 * 协议 / 说明 / 合规等文档：标题与正文行
 */
object LegalDocs {
    /**
     * Returns the heading for a document id after alias normalization. For example, title("sdk")
     * becomes "sdk-share" and yields "第三方信息共享清单". Any id not in the table, including an empty
     * string, gets the generic "说明". This string is separate from the "h1" line inside the
     * matching builder, and for several ids the two texts differ, so editing one never changes the
     * other. The keys here must stay in step with the keys in lines, or a document will show a
     * real title over placeholder content, or the reverse.
     */
    fun title(id: String): String = when (normalize(id)) {
        "qualifications" -> "经营资质"
        "sdk-share" -> "第三方信息共享清单"
        "vip-agreement" -> "会员服务协议"
        "terms" -> "用户协议"
        "privacy" -> "隐私协议"
        "permissions" -> "应用权限说明"
        "collected" -> "已收集个人信息清单"
        "compliance" -> "合规清单"
        "help" -> "帮助中心"
        "about" -> "关于我们"
        else -> "说明"
    }

    /** 「sdk」视为「sdk-share」的别名 */
    private fun normalize(id: String): String = when (id) {
        "sdk" -> "sdk-share"
        else -> id
    }

    /**
     * Resolves the id the same way title does, then calls the matching builder, which builds a new
     * list on every call. The "compliance" id returns an empty list even though title gives it a
     * heading. An unknown id returns a single "p" line whose text is "暂无内容", under the line id
     * "x". Line ids are only distinct within one list: "p0" through "p13" appear in both the
     * privacy and permissions lists. The displayed order is the list order, not the numeric suffix
     * of the id; for example "q24" comes before "q22".
     */
    fun lines(id: String): List<LegalLine> = when (normalize(id)) {
        "collected" -> collectedDoc()
        "sdk-share" -> sdkShareDoc()
        "about" -> aboutDoc()
        "qualifications" -> qualificationsDoc()
        "compliance" -> emptyList()
        "permissions" -> permissionsDoc()
        "vip-agreement" -> vipAgreementDoc()
        "terms" -> termsDoc()
        "privacy" -> privacyDoc()
        "help" -> helpDoc()
        else -> listOf(LegalLine("x", "p", "暂无内容"))
    }

    /** 用户协议：服务内容、行为规范、自制题库条款、知识产权、免责、变更、争议解决 */
    private fun termsDoc(): List<LegalLine> = listOf(
        LegalLine("t0", "h1", "泡泡题库用户协议"),
        LegalLine(
            "t1", "meta",
            "更新日期：2026 年 10 月 6 日 · 生效日期：2026 年 10 月 6 日",
        ),
        LegalLine("t2", "h2", "一、协议的接受与变更"),
        LegalLine(
            "t3", "p",
            "欢迎使用泡泡题库（以下简称“本服务”，由星河示例科技有限责任公司提供）。在注册、登录或使用本服务前，请你仔细阅读并充分理解本协议。你通过任一渠道（网站、App、小程序等）使用本服务，即视为你已阅读并同意受本协议约束。",
        ),
        LegalLine(
            "t4", "p",
            "我们可能根据法律法规变化或业务需要适时修订本协议。修订后的协议将在产品内公示或以其他方式通知你；若你继续使用本服务，视为接受修订后的协议。",
        ),
        LegalLine("t5", "h2", "二、账号注册与管理"),
        LegalLine(
            "t6", "li",
            "你应使用真实、合法、有效的信息完成注册；不得冒用他人身份或虚假信息注册。",
        ),
        LegalLine(
            "t7", "li",
            "你的账号仅限本人使用，不得出租、出借、转让、出售或以其他方式许可他人使用。",
        ),
        LegalLine(
            "t8", "li",
            "你应对账号下的全部行为负责，妥善保管账号与密码；因保管不善导致的损失由你自行承担。",
        ),
        LegalLine(
            "t9", "li",
            "我们有权对涉嫌违规的账号采取限制功能、暂停或终止服务等措施。",
        ),
        LegalLine("t10", "h2", "三、服务内容"),
        LegalLine(
            "t11", "p",
            "本服务向注册用户提供以下功能：",
        ),
        LegalLine(
            "t12", "li",
            "题库浏览、专项练习、随机练习、历年真题、冲刺模考与智能组卷；",
        ),
        LegalLine(
            "t13", "li",
            "答题判分、解析查看、错题自动收录与巩固练习；",
        ),
        LegalLine(
            "t14", "li",
            "题目收藏、学习记录与学习报告（正确率、学习趋势等）；",
        ),
        LegalLine(
            "t15", "li",
            "我们后续提供的其他功能与服务。",
        ),
        LegalLine(
            "t16", "p",
            "题库内容来自公开考试资料与授权内容，我们会尽最大努力保证内容准确，但不对任何考试结果作出承诺或保证。",
        ),
        LegalLine("t17", "h2", "四、用户行为规范"),
        LegalLine(
            "t18", "p",
            "你在使用本服务时应遵守法律法规，不得从事以下行为：",
        ),
        LegalLine(
            "t19", "li",
            "利用本服务从事任何违法活动，或制作、复制、发布违法信息；",
        ),
        LegalLine(
            "t20", "li",
            "侵犯他人知识产权、商业秘密、隐私权等合法权益；",
        ),
        LegalLine(
            "t21", "li",
            "使用自动化工具批量抓取、下载题库内容，或对服务进行攻击、破解、干扰；",
        ),
        LegalLine(
            "t22", "li",
            "通过作弊、外挂等方式破坏练习与考试的公平性；",
        ),
        LegalLine(
            "t23", "li",
            "恶意注册、批量注册账号，或以其他方式干扰服务正常运行。",
        ),
        LegalLine(
            "t23p", "p",
            "你在自制题库中录入、导入的内容，由你自行负责并确保拥有相应权利。我们发现或经他人投诉举报发现违法违规或侵权内容的，有权采取删除、屏蔽、限制功能等措施，并依法配合有关机关处理。",
        ),
        LegalLine("t24", "h2", "五、知识产权"),
        LegalLine(
            "t25", "li",
            "本服务中的题库内容、界面设计、文字、图表、软件及相关知识产权归我们或相应权利人所有，受法律保护。",
        ),
        LegalLine(
            "t26", "li",
            "你不得未经许可复制、传播、修改、反编译、出售本服务的任何内容或代码。",
        ),
        LegalLine(
            "t27", "li",
            "你在本服务中产生的学习数据与评价内容，你授予我们为实现服务目的而使用的非独占许可。",
        ),
        LegalLine("t28", "h2", "六、免责声明"),
        LegalLine(
            "t29", "li",
            "题库内容仅供参考，不构成对考试结果、通过率的任何保证；请以官方考试机构发布的信息为准。",
        ),
        LegalLine(
            "t30", "li",
            "因不可抗力（如自然灾害、网络故障、政策调整等）导致服务中断或内容变更，我们将在合理范围内免责，并尽力减少影响。",
        ),
        LegalLine(
            "t31", "li",
            "本服务可能包含第三方内容，我们对第三方的内容与行为不承担责任。",
        ),
        LegalLine("t32", "h2", "七、服务变更与终止"),
        LegalLine(
            "t33", "p",
            "我们可能因业务调整而变更、暂停或终止部分或全部服务。你理解并同意，我们有权在通知或公示后对服务进行调整；因服务调整对你造成的影响，我们将在合理范围内予以处理。",
        ),
        LegalLine("t34", "h2", "八、隐私保护"),
        LegalLine(
            "t35", "p",
            "我们高度重视你的个人信息保护，具体内容请参阅《泡泡题库隐私政策》。本协议与隐私政策共同构成你与我们之间就本服务达成的完整约定。",
        ),
        LegalLine("t36", "h2", "九、违约责任"),
        LegalLine(
            "t37", "p",
            "如你违反本协议约定，我们有权视情节采取警示、限制功能、暂停或终止账号等措施；给他人或我们造成损失的，你应依法承担相应责任。",
        ),
        LegalLine("t38", "h2", "十、法律适用与争议解决"),
        LegalLine(
            "t39", "p",
            "本协议的订立、执行与解释均适用中华人民共和国法律。因本协议产生的争议，双方应友好协商解决；协商不成的，任何一方可向被告住所地有管辖权的人民法院提起诉讼。",
        ),
        LegalLine("t40", "h2", "十一、联系我们"),
        LegalLine(
            "t41", "p",
            "公司名称：星河示例科技有限责任公司",
        ),
        LegalLine(
            "t42", "p",
            "联系邮箱：contact@demostar.example",
        ),
    )

    /** 会员服务协议：权益、价格与有效期、支付、退款与使用规范 */
    private fun vipAgreementDoc(): List<LegalLine> = listOf(
        LegalLine("v0", "h1", "泡泡题库会员服务协议"),
        LegalLine(
            "v1", "meta",
            "更新日期：2026 年 10 月 7 日 · 生效日期：2026 年 10 月 7 日",
        ),
        LegalLine("v2", "h2", "一、协议的接受与范围"),
        LegalLine(
            "v3", "p",
            "本协议是你就泡泡题库会员服务（含 VIP / SVIP 会员与科目买断）与星河示例科技有限责任公司（以下简称“我们”）订立的服务合同。开通或续费任一会员项目前，请你仔细阅读并充分理解本协议；你完成购买，即视为你已阅读并同意受本协议约束。",
        ),
        LegalLine(
            "v4", "p",
            "本协议与《泡泡题库用户协议》《泡泡题库隐私政策》共同构成完整约定；本协议未尽事宜，适用上述协议。",
        ),
        LegalLine("v5", "h2", "二、会员服务内容"),
        LegalLine(
            "v6", "li",
            "VIP 会员：题目优化与解析增强、自建题库最多 3 个、每月 1 张打卡补签卡；",
        ),
        LegalLine(
            "v7", "li",
            "SVIP 会员：包含全部 VIP 权益，自建题库最多 10 个、每月 3 张打卡补签卡、可使用平台科自制试卷，开通或续费赠 3 张补签卡；",
        ),
        LegalLine(
            "v8", "li",
            "科目买断：解锁对应科目的付费内容，首次购买科目即赠 6 个月 VIP 会员（仅一次）。",
        ),
        LegalLine(
            "v9", "p",
            "我们可能根据业务情况优化调整会员权益的具体构成；调整将在产品内公示，不影响你已开通服务期内的既有权益使用。权益以产品内实际提供为准。",
        ),
        LegalLine("v10", "h2", "三、价格与有效期"),
        LegalLine(
            "v11", "li",
            "会员月卡服务期为 30 天，价格以购买时产品内实际展示为准；",
        ),
        LegalLine(
            "v12", "li",
            "续费在现有到期时间基础上顺延，不折算、不中断；",
        ),
        LegalLine(
            "v13", "li",
            "本服务不开启自动续费，到期后不会自动扣款，如需继续使用请手动续费。",
        ),
        LegalLine("v14", "h2", "四、购买与支付"),
        LegalLine(
            "v15", "p",
            "会员服务通过微信支付或支付宝支付完成购买。支付成功后会员服务立即生效，你可在「我的订单」查看订单明细。如遇支付成功但权益未开通的情形，请保留支付凭证并通过意见反馈或邮件（contact@demostar.example）联系我们处理。",
        ),
        LegalLine("v16", "h2", "五、退订与退款"),
        LegalLine(
            "v17", "p",
            "会员服务为虚拟商品，支付成功后立即生效并开始提供服务。除法律法规另有规定外，已支付的费用不支持退款，未使用的权益不折现。因我们的原因导致服务无法正常提供的，我们将依法为你办理退款或补偿。",
        ),
        LegalLine("v18", "h2", "六、账号与使用规范"),
        LegalLine(
            "v19", "li",
            "会员权益仅限你本人账号使用，不得出租、出借、转让、售卖或以其他方式供他人使用；",
        ),
        LegalLine(
            "v20", "li",
            "通过作弊、外挂、批量注册等方式获取或使用会员权益的，我们有权取消相关权益并依照《泡泡题库用户协议》处理。",
        ),
        LegalLine("v21", "h2", "七、未成年人保护"),
        LegalLine(
            "v22", "p",
            "本产品面向已满 18 周岁的职业资格备考人群。未成年人请在监护人指导下消费，避免超出其年龄与认知能力的付费行为。",
        ),
        LegalLine("v23", "h2", "八、协议的变更"),
        LegalLine(
            "v24", "p",
            "我们可能根据法律法规变化或业务需要修订本协议，修订后的协议将在产品内公示。你在协议修订后继续购买或使用会员服务，视为接受修订后的协议。",
        ),
        LegalLine("v25", "h2", "九、法律适用与争议解决"),
        LegalLine(
            "v26", "p",
            "本协议的订立、执行与解释均适用中华人民共和国法律。因本协议产生的争议，双方应友好协商解决；协商不成的，任何一方可向被告住所地有管辖权的人民法院提起诉讼。",
        ),
        LegalLine("v27", "h2", "十、联系我们"),
        LegalLine(
            "v28", "li",
            "公司名称：星河示例科技有限责任公司",
        ),
        LegalLine(
            "v29", "li",
            "联系邮箱：contact@demostar.example",
        ),
    )

    /** 隐私政策全文 */
    private fun privacyDoc(): List<LegalLine> = listOf(
        LegalLine("p0", "h1", "泡泡题库隐私政策"),
        LegalLine(
            "p1", "meta",
            "更新日期：2026 年 10 月 6 日 · 生效日期：2026 年 10 月 6 日",
        ),
        LegalLine("p2", "h2", "一、引言"),
        LegalLine(
            "p3", "p",
            "泡泡题库（以下简称“本产品”）由星河示例科技有限责任公司（以下简称“我们”）运营，通过网站（www.demostar.example）、App、小程序等渠道，为学习者提供职业资格考试题库练习、刷题、模考、错题巩固与学习报告等服务（以下简称“本服务”）。你也可以在不注册的情况下以访客身份浏览部分公开内容；仅当你注册、登录或使用需要账号的功能时，我们才会收集本政策所述的相应信息。",
        ),
        LegalLine(
            "p4", "p",
            "我们深知个人信息对你的重要性，将按照《中华人民共和国个人信息保护法》《中华人民共和国网络安全法》等法律法规的要求，采取相应的安全保护措施。本政策旨在说明我们如何收集、使用、存储、共享和保护你的个人信息，以及你享有的相关权利。请在使用本服务前仔细阅读。",
        ),
        LegalLine(
            "p5", "li",
            "个人信息处理者：星河示例科技有限责任公司",
        ),
        LegalLine(
            "p6", "li",
            "注册地址：示例省示例市示例区示例路100号1号楼101室",
        ),
        LegalLine(
            "p7", "li",
            "个人信息保护负责人联系方式：contact@demostar.example",
        ),
        LegalLine("p8", "h2", "二、我们收集的信息"),
        LegalLine(
            "p9", "p",
            "在你使用本服务的过程中，我们会收集以下类别信息：",
        ),
        LegalLine(
            "p10", "li",
            "账号信息：注册或登录时提供的手机号、用户名（选填）、头像（选填）；登录密码经加密存储，我们不会以明文保存你的密码。手机号在你以手机号注册、登录、绑定或换绑手机号时收集，用于账号标识、身份验证与账号安全；你也可以仅使用用户名注册，或使用第三方账号登录，此时无需提供手机号。",
        ),
        LegalLine(
            "p11", "li",
            "第三方账号登录信息：当你使用微信、QQ、支付宝或“通过 Apple 登录”时，我们会收集第三方返回的用户标识（微信 openid / unionid、QQ openid、应用内支付宝用户标识、Apple 用户标识），以及你在授权范围内选择提供的昵称与头像；使用“通过 Apple 登录”时，还包括你首次授权时选择提供的姓名与邮箱（邮箱可能为 Apple 隐藏转发地址 @privaterelay.appleid.com）。上述登录方式均为可选，不使用则不会收集。",
        ),
        LegalLine(
            "p12", "li",
            "学习数据：答题记录、作答结果、错题记录、收藏题目、练习进度、正确率统计、学习用时、每日目标与答题偏好设置、打卡与补签记录。用于判分、错题本、收藏夹、学习报告与打卡统计。",
        ),
        LegalLine(
            "p13", "li",
            "用户上传内容：你在自制题库中创建的题库名称、章节名称、录入或导入的题目，以及你使用\"批量导入题库\"时主动上传的文档或图片。仅在你主动使用自制题库功能时处理。",
        ),
        LegalLine(
            "p14", "li",
            "订单与会员信息：订单号、购买科目、金额、支付渠道、订单状态与创建时间，以及你的会员等级与有效期。用于展示订单、核销权益与对账。",
        ),
        LegalLine(
            "p15", "li",
            "设备与日志信息：设备型号、操作系统版本、应用版本、网络状态、IP 地址、访问时间等，用于保障服务安全与稳定性。",
        ),
        LegalLine(
            "p16", "li",
            "反馈信息：你在意见反馈中主动填写的问题描述与联系方式，仅用于处理你的咨询与投诉。",
        ),
        LegalLine("p17", "h2", "三、我们如何使用信息"),
        LegalLine(
            "p18", "li",
            "提供、维护与改进本服务（如答题、判分、组卷、错题收录、学习报告与打卡）；",
        ),
        LegalLine(
            "p19", "li",
            "账号注册、登录验证、绑定手机与账号管理；",
        ),
        LegalLine(
            "p20", "li",
            "处理订单、核销科目与会员权益；",
        ),
        LegalLine(
            "p22", "li",
            "监测与防范安全风险、滥用行为与违法行为；",
        ),
        LegalLine(
            "p23", "li",
            "统计分析服务使用情况，优化产品功能与用户体验。",
        ),
        LegalLine(
            "p24", "p",
            "本产品不基于你的个人信息进行个性化推荐、定向推送或广告投放，也不会与任何第三方共享你的信息用于其自身的商业推广。我们仅在为你提供必要服务通知（如订单与权益变动）时与你联系。",
        ),
        LegalLine("p25", "h2", "四、本地存储"),
        LegalLine(
            "p26", "p",
            "为维持登录状态与记录界面偏好，我们会在你的设备本地存储少量数据（如登录凭证、答题偏好）。你可以通过系统设置清除这些数据，但清除后可能需要重新登录。",
        ),
        LegalLine("p27", "h2", "五、信息的共享与披露"),
        LegalLine(
            "p28", "p",
            "我们不会向任何第三方出售你的个人信息。为实现服务功能，我们会在必要范围内与以下第三方共享信息，完整明细见产品内“第三方信息共享清单”：",
        ),
        LegalLine(
            "p29", "li",
            "阿里云计算有限公司：提供云服务器、对象存储与短信验证码下发；",
        ),
        LegalLine(
            "p31", "li",
            "SDK 名称：微信OpenSDK Android（com.tencent.mm.opensdk）｜开发者：深圳市腾讯计算机系统有限公司｜使用目的：微信账号登录、微信支付｜SDK 隐私政策链接：https://support.weixin.qq.com/cgi-bin/mmsupportacctnodeweb-bin/pages/RYiYJkLOrQwu0nb8",
        ),
        LegalLine(
            "p32", "li",
            "SDK 名称：QQ互联sdk（Android版本）（com.tencent.tauth）｜开发者：深圳市腾讯计算机系统有限公司｜使用目的：QQ 账号登录｜SDK 隐私政策链接：https://wiki.connect.qq.com/qq%e4%ba%92%e8%81%94sdk%e9%9a%90%e7%a7%81%e4%bf%9d%e6%8a%a4%e5%a3%b0%e6%98%8e",
        ),
        LegalLine(
            "p33", "li",
            "SDK 名称：APP支付客户端SDK（com.alipay.sdk）｜开发者：支付宝(杭州)信息技术有限公司｜使用目的：支付宝账号登录、账号绑定及支付｜SDK 隐私政策链接：https://opendocs.alipay.com/open/54/01g6qm#%E6%94%AF%E4%BB%98%E5%AE%9D%20App%20%E6%94%AF%E4%BB%98%E5%AE%A2%E6%88%B7%E7%AB%AF%20SDK%20%E9%9A%90%E7%A7%81%E6%94%BF%E7%AD%96",
        ),
        LegalLine(
            "p34", "li",
            "Apple Inc.：“通过 Apple 登录”与 App Store 内购（含自动续期订阅）；",
        ),
        LegalLine(
            "p35", "li",
            "在法律法规要求、司法机关或行政机关依法要求、或为保护我们与他人的合法权益所必需的情形下，我们可能会依法披露相关信息。",
        ),
        LegalLine(
            "p36", "p",
            "上述第三方 SDK 的 SDK 名称、开发者信息与 SDK 隐私政策链接，均与「全国 SDK 管理服务平台」（https://sdk.caict.ac.cn）登记的公示信息保持一致。你可以在产品内“我的 - 合规清单 - 第三方信息共享清单”查看完整清单。",
        ),
        LegalLine(
            "p36b", "li",
            "百度统计（仅网站与网页端）：提供方为百度公司，用于官网与题库网页端的访问量统计分析（涉及页面地址、IP 地址、浏览器特征与访客标识）；原生 App 不使用百度统计。规则链接：https://www.baidu.com/duty/",
        ),
        LegalLine("p37", "h2", "六、信息的存储与保护"),
        LegalLine(
            "p38", "li",
            "你的个人信息存储于中华人民共和国境内的服务器，我们不会将境内收集的个人信息传输至境外；",
        ),
        LegalLine(
            "p39", "li",
            "我们采用传输加密（TLS）、访问控制、最小权限、安全审计等措施保护数据安全；",
        ),
        LegalLine(
            "p40", "li",
            "我们仅在实现服务目的所必需的期限内保留个人信息：账号信息保留至你注销账号；学习数据保留至你主动删除或注销账号；访问日志依据《中华人民共和国网络安全法》要求留存不少于六个月。超出上述期限后，我们将对相关信息进行匿名化处理或删除。",
        ),
        LegalLine("p41", "h2", "七、你的权利"),
        LegalLine(
            "p42", "li",
            "查阅、更正你的账号信息与学习数据；",
        ),
        LegalLine(
            "p43", "li",
            "删除你的个人资料、学习记录与自制题库内容；",
        ),
        LegalLine(
            "p43b", "li",
            "获取你的个人信息副本：可通过「意见反馈」或邮件（contact@demostar.example）申请导出你的账号信息与学习数据，我们将在核实身份后 15 个工作日内提供；",
        ),
        LegalLine(
            "p44", "li",
            "注销账号：你可以在产品内申请注销（需完成一次身份校验），注销后我们将删除或匿名化处理你的个人信息，法律法规另有规定的除外；",
        ),
        LegalLine(
            "p45", "li",
            "撤回授权：第三方账号的绑定与授权可在对应第三方平台解除，也可通过意见反馈联系我们解绑；",
        ),
        LegalLine(
            "p46", "li",
            "要求解释说明，以及向有关监管机构投诉举报。",
        ),
        LegalLine("p47", "h2", "八、未成年人保护"),
        LegalLine(
            "p48", "p",
            "本产品面向已满 18 周岁的职业资格备考人群，不面向儿童设计，也不主动收集儿童个人信息。若你为未满 14 周岁的儿童，请在监护人陪同下阅读本政策，并在征得监护人同意后使用本服务；若我们发现在未取得监护人同意的情况下收集了儿童个人信息，将设法尽快删除。监护人如发现儿童未经同意使用了本产品，可通过 contact@demostar.example 联系我们，我们将在核实后删除相关账号与信息。",
        ),
        LegalLine("p49", "h2", "九、政策的更新"),
        LegalLine(
            "p50", "p",
            "我们可能适时更新本隐私政策。发生重大变更时，我们会在产品内显著位置提示。更新后的政策自公布之日起生效，若你继续使用本服务，即视为接受更新后的政策。",
        ),
        LegalLine("p51", "h2", "十、联系我们"),
        LegalLine(
            "p52", "p",
            "公司名称：星河示例科技有限责任公司",
        ),
        LegalLine(
            "p53", "p",
            "注册地址：示例省示例市示例区示例路100号1号楼101室",
        ),
        LegalLine(
            "p54", "p",
            "个人信息保护负责人联系方式：contact@demostar.example",
        ),
        LegalLine(
            "p55", "p",
            "我们将在收到你的反馈后尽快回复（一般不超过 15 个工作日）。",
        ),
    )

    /** 已收集个人信息清单（与隐私政策互补） */
    private fun collectedDoc(): List<LegalLine> = listOf(
        LegalLine("c0", "h1", "已收集个人信息清单"),
        LegalLine(
            "c1", "meta",
            "更新日期：2026 年 10 月 6 日 · 运营主体：星河示例科技有限责任公司",
        ),
        LegalLine(
            "c2", "note",
            "以下为你使用泡泡题库时我们可能收集的个人信息种类。未列出的信息我们不会主动收集。",
        ),
        LegalLine("c3", "h2", "账号信息"),
        LegalLine(
            "c4", "li",
            "种类：手机号、用户名、头像、加密后的登录凭证。",
        ),
        LegalLine(
            "c5", "li",
            "用途：注册登录、账号管理、展示个人资料。",
        ),
        LegalLine(
            "c6", "li",
            "是否必须：手机号在你以手机号注册、登录、绑定时提供；也可仅用用户名或第三方账号登录，此时无需手机号。用户名与头像为选填。",
        ),
        LegalLine("c7", "h2", "第三方账号登录标识"),
        LegalLine(
            "c8", "li",
            "种类：使用微信、QQ、支付宝登录时，收集第三方返回的应用内用户标识（openid / unionid / 应用内支付宝用户标识）；使用“通过 Apple 登录”时，收集 Apple 返回的用户标识，以及首次授权时你选择提供的姓名与邮箱（邮箱可能为 Apple 隐藏转发地址）。",
        ),
        LegalLine(
            "c9", "li",
            "用途：完成身份验证，并将你的第三方账号与泡泡题库账号绑定，便于下次快捷登录。",
        ),
        LegalLine(
            "c10", "li",
            "是否必须：均为可选登录方式，不使用则不会收集任何第三方账号信息。",
        ),
        LegalLine("c11", "h2", "学习数据"),
        LegalLine(
            "c12", "li",
            "种类：答题记录、对错结果、错题、收藏、练习进度、正确率、学习用时、每日目标与答题偏好、打卡与补签记录。",
        ),
        LegalLine(
            "c13", "li",
            "用途：判分、错题本、收藏夹、学习报告与打卡统计。",
        ),
        LegalLine(
            "c14", "li",
            "是否必须：使用对应功能时收集，不练习则不产生。",
        ),
        LegalLine("c15", "h2", "自制题库与上传内容"),
        LegalLine(
            "c16", "li",
            "种类：你创建的题库名称、章节名称、录入或导入的题目；使用\"批量导入题库\"时上传的文档或图片。",
        ),
        LegalLine(
            "c17", "li",
            "用途：生成为你专属的练习内容。",
        ),
        LegalLine(
            "c18", "li",
            "是否必须：仅在你使用自制题库或批量导入时产生。",
        ),
        LegalLine("c19", "h2", "会员与订单"),
        LegalLine(
            "c20", "li",
            "种类：会员等级与有效期、订单号、购买科目、金额、支付渠道、订单状态与时间。",
        ),
        LegalLine(
            "c21", "li",
            "用途：核销科目与会员权益、订单查询与对账。",
        ),
        LegalLine(
            "c22", "li",
            "是否必须：购买或开通权益时产生。",
        ),
        LegalLine("c23", "h2", "设备与日志"),
        LegalLine(
            "c24", "li",
            "种类：设备型号、系统版本、应用版本、网络状态、IP、访问时间。",
        ),
        LegalLine(
            "c24s", "li",
            "访问统计（仅网站与网页端）：页面地址、IP 地址、浏览器特征与访客标识（Cookie / 本地存储），用于官网与网页端访问量统计。原生 App 不使用。",
        ),
        LegalLine(
            "c25", "li",
            "用途：保障服务安全、排查故障、统计使用情况。",
        ),
        LegalLine(
            "c26", "li",
            "是否必须：使用在线服务时自动产生。",
        ),
        LegalLine("c27", "h2", "反馈信息"),
        LegalLine(
            "c28", "li",
            "种类：你在意见反馈中主动填写的问题描述与联系方式。",
        ),
        LegalLine(
            "c29", "li",
            "用途：处理你的咨询与投诉。",
        ),
        LegalLine(
            "c30", "li",
            "是否必须：仅在你主动提交时收集。",
        ),
        LegalLine("c31", "h2", "说明"),
        LegalLine(
            "c32", "li",
            "本产品不收集你的身份证件号码、生物识别信息、银行账号、精确位置、通讯录与通话记录。",
        ),
        LegalLine(
            "c33", "li",
            "你可以在“我的 - 编辑资料”中注销账号；注销后我们将删除或匿名化处理你的个人信息。",
        ),
        LegalLine(
            "c34", "li",
            "更完整的处理规则见“隐私协议”，第三方处理见“第三方信息共享清单”。",
        ),
    )

    /** 第三方信息共享清单 */
    private fun sdkShareDoc(): List<LegalLine> = listOf(
        LegalLine("s0", "h1", "第三方信息共享清单"),
        LegalLine(
            "s1", "meta",
            "更新日期：2026 年 10 月 6 日 · 运营主体：星河示例科技有限责任公司",
        ),
        LegalLine(
            "s2", "note",
            "以下为当前产品实际使用的第三方服务。我们不会出售你的个人信息，共享范围限于实现该功能所必需的最少信息。",
        ),
        LegalLine(
            "s3", "h2",
            "阿里云（云服务器 / 对象存储）",
        ),
        LegalLine(
            "s4", "li",
            "开发者：阿里云计算有限公司",
        ),
        LegalLine(
            "s5", "li",
            "使用目的：托管网站、API 与题目/头像等文件，保障服务可用",
        ),
        LegalLine(
            "s6", "li",
            "共享信息：账号标识、学习数据、你主动提交或使用服务产生的数据；访问日志（IP、时间、设备信息）",
        ),
        LegalLine(
            "s7", "li",
            "使用场景：注册登录、刷题、上传头像、浏览内容时",
        ),
        LegalLine("s8", "h2", "阿里云号码认证（短信）"),
        LegalLine("s9", "li", "开发者：阿里云计算有限公司"),
        LegalLine(
            "s10", "li",
            "使用目的：向你填写的手机号下发登录、注册、绑定或找回密码验证码",
        ),
        LegalLine(
            "s11", "li",
            "共享信息：你主动填写的手机号及验证码请求",
        ),
        LegalLine(
            "s12", "li",
            "使用场景：你在登录、注册、找回密码或绑定手机时请求短信验证码",
        ),
        LegalLine("s18", "h2", "微信OpenSDK Android"),
        LegalLine("s19", "li", "开发者：深圳市腾讯计算机系统有限公司"),
        LegalLine("s20", "li", "使用目的：微信账号登录、微信支付"),
        LegalLine(
            "s21", "li",
            "共享信息：登录使用微信应用内用户标识（openid / unionid）与授权码；支付使用订单号与金额；SDK 处理完成服务所需的设备、网络与应用信息（iOS 端会在本地读取设备型号，并通过剪贴板传输完成客户端跳转）",
        ),
        LegalLine(
            "s22", "li",
            "使用场景：你主动选择微信登录，或购买时选择微信支付",
        ),
        LegalLine(
            "s22p", "li",
            "SDK 隐私政策链接：https://support.weixin.qq.com/cgi-bin/mmsupportacctnodeweb-bin/pages/RYiYJkLOrQwu0nb8",
        ),
        LegalLine("s23", "h2", "QQ互联sdk（Android版本）"),
        LegalLine("s24", "li", "开发者：深圳市腾讯计算机系统有限公司"),
        LegalLine("s25", "li", "使用目的：QQ 账号登录"),
        LegalLine(
            "s26", "li",
            "共享信息：登录使用 QQ 应用内用户标识（openid）与授权信息；SDK 处理完成服务所需的设备、网络与应用信息（如设备型号、IP 地址、QQ/TIM 应用安装情况）",
        ),
        LegalLine("s27", "li", "使用场景：你主动选择 QQ 登录"),
        LegalLine(
            "s27p", "li",
            "SDK 隐私政策链接：https://wiki.connect.qq.com/qq%e4%ba%92%e8%81%94sdk%e9%9a%90%e7%a7%81%e4%bf%9d%e6%8a%a4%e5%a3%b0%e6%98%8e",
        ),
        LegalLine("s28", "h2", "APP支付客户端SDK"),
        LegalLine("s29", "li", "开发者：支付宝(杭州)信息技术有限公司"),
        LegalLine("s30", "li", "使用目的：支付宝授权登录、账号绑定及支付"),
        LegalLine(
            "s31", "li",
            "共享信息：登录使用应用内支付宝用户标识及授权码；支付使用订单号、金额；SDK 处理完成服务所需的设备、网络和应用信息",
        ),
        LegalLine(
            "s32", "li",
            "使用场景：你主动选择支付宝登录、绑定支付宝账号，或购买时选择支付宝支付",
        ),
        LegalLine(
            "s32p", "li",
            "SDK 隐私政策链接：https://opendocs.alipay.com/open/54/01g6qm#%E6%94%AF%E4%BB%98%E5%AE%9D%20App%20%E6%94%AF%E4%BB%98%E5%AE%A2%E6%88%B7%E7%AB%AF%20SDK%20%E9%9A%90%E7%A7%81%E6%94%BF%E7%AD%96",
        ),
        LegalLine("s33", "h2", "Apple（登录 / 内购）"),
        LegalLine("s34", "li", "开发者：Apple Inc."),
        LegalLine(
            "s35", "li",
            "使用目的：“通过 Apple 登录”身份验证；App Store 内购（含自动续期订阅）的购买、恢复与订阅状态校验",
        ),
        LegalLine(
            "s36", "li",
            "共享信息：登录使用 Apple 返回的用户标识与身份令牌；内购使用交易凭据、订单号、金额等结算必要信息（由 Apple 处理，我们不接收你的支付账户信息）",
        ),
        LegalLine(
            "s37", "li",
            "使用场景：你在 iOS 端选择“通过 Apple 登录”，或在 App 内主动购买科目/会员时",
        ),
        LegalLine(
            "s37b0", "h2",
            "百度统计（仅网站与网页端）",
        ),
        LegalLine("s37b1", "li", "开发者：百度公司"),
        LegalLine(
            "s37b2", "li",
            "使用目的：官网与题库网页端的访问量统计分析",
        ),
        LegalLine(
            "s37b3", "li",
            "共享信息：页面地址、IP 地址、浏览器 User-Agent 与访客标识（Cookie / 本地存储）",
        ),
        LegalLine(
            "s37b4", "li",
            "使用场景：你浏览官网或使用题库网页端时自动加载；原生 App 不使用",
        ),
        LegalLine("s37b5", "li", "规则链接：https://www.baidu.com/duty/"),
        LegalLine("s38", "h2", "说明"),
        LegalLine(
            "s39", "li",
            "第三方变更或新增 SDK 时，我们会更新本清单，并在产品内公示。",
        ),
        LegalLine("s40", "li", "更完整的处理规则见“隐私协议”。"),
    )

    /** 经营资质（营业执照副本与经营信息） */
    private fun qualificationsDoc(): List<LegalLine> = listOf(
        LegalLine("q0", "h1", "经营资质"),
        LegalLine(
            "q1", "meta",
            "运营主体：星河示例科技有限责任公司",
        ),
        LegalLine("q3", "h2", "营业执照（副本）"),
        LegalLine(
            "q4", "li",
            "名称：星河示例科技有限责任公司",
        ),
        LegalLine(
            "q5", "li",
            "类型：有限责任公司（自然人独资）",
        ),
        LegalLine(
            "q6", "li",
            "法定代表人：张示例",
        ),
        LegalLine(
            "q7", "li",
            "注册资本：壹佰万元整",
        ),
        LegalLine(
            "q8", "li",
            "成立日期：2026 年 8 月 28 日",
        ),
        LegalLine(
            "q9", "li",
            "住所：示例省示例市示例区示例路100号1号楼101室",
        ),
        LegalLine(
            "q10", "li",
            "统一社会信用代码：91000000MA00000000",
        ),
        LegalLine(
            "q11", "li",
            "登记机关：示例市示例区市场监督管理局",
        ),
        LegalLine(
            "q12", "li",
            "发照日期：2026 年 8 月 28 日",
        ),
        LegalLine(
            "q13", "h2", "运营主体",
        ),
        LegalLine(
            "q14", "li",
            "品牌：星河示例 Demostar",
        ),
        LegalLine(
            "q15", "li",
            "产品：泡泡题库",
        ),
        LegalLine(
            "q16", "li",
            "官网：https://www.demostar.example",
        ),
        LegalLine(
            "q17", "li",
            "经营范围：一般项目：技术服务、技术开发、技术咨询、技术交流、技术转让、技术推广；软件开发；数字内容制作服务（不含出版发行）；人工智能应用软件开发；信息技术咨询服务（除依法须经批准的项目外，凭营业执照依法自主开展经营活动）。许可项目：互联网信息服务（依法须经批准的项目，经相关部门批准后方可开展经营活动，具体经营项目以审批结果为准）。",
        ),
        LegalLine("q18", "h2", "证照与备案"),
        LegalLine(
            "q19", "li",
            "营业执照有效期：2026 年 8 月 28 日至长期",
        ),
        LegalLine(
            "q20", "li",
            "ICP 备案号：示ICP备00000000号-1",
        ),
        LegalLine(
            "q24", "li",
            "公安备案号：示公网安备00000000000000号",
        ),
        LegalLine("q22", "h2", "核验与咨询"),
        LegalLine(
            "q23", "p",
            "如需核验证照或索取说明，请发送邮件至 contact@demostar.example，并注明用途。",
        ),
    )

    /** 应用权限说明 */
    private fun permissionsDoc(): List<LegalLine> = listOf(
        LegalLine("p0", "h1", "应用权限说明"),
        LegalLine(
            "p1", "meta",
            "更新日期：2026 年 9 月 19 日 · 运营主体：星河示例科技有限责任公司",
        ),
        LegalLine(
            "p2", "note",
            "权限仅在对应功能被你主动使用时申请。你可以在系统设置中随时关闭；关闭后仅对应功能不可用。",
        ),
        LegalLine("p3", "h2", "网络访问"),
        LegalLine(
            "p4", "li",
            "使用目的：登录、拉取题目、提交答案、同步学习数据；以及向服务端请求手机验证码（验证码由短信通道下发，本应用不在设备上发送或读取短信）。",
        ),
        LegalLine("p5", "li", "申请时机：打开应用即需要联网。"),
        LegalLine("p6", "li", "拒绝影响：无法使用在线题库服务。"),
        LegalLine("p7", "h2", "照片与文件选择器"),
        LegalLine(
            "p8", "li",
            "使用目的：更换头像时通过系统照片选择器选取一张图片；在自制题库“导入题目”时通过系统文件选择器选取文档或图片。",
        ),
        LegalLine(
            "p9", "li",
            "申请时机：你在“编辑资料”中主动点击更换头像，或在导入题目中主动选择文件时。",
        ),
        LegalLine(
            "p10", "li",
            "拒绝影响：无法更换头像或导入文件，不影响刷题。",
        ),
        LegalLine(
            "p11", "li",
            "说明：本应用不申请相册与存储读写权限。系统仅把你选中的那一个文件授权给本应用，我们无法读取设备中的其他内容。",
        ),
        LegalLine("p12", "h2", "我们不会申请的权限"),
        LegalLine(
            "p13", "p",
            "正式发行包仅声明网络相关权限（INTERNET、ACCESS_NETWORK_STATE）。不会申请发送/读取短信与彩信、通话与通话记录、通讯录、麦克风、相机、精确定位、读写外部存储等权限。手机验证码一律由服务端下发。若安装器仍提示敏感权限，请确认下载来源为官网正式包。",
        ),
    )

    /** 帮助中心：账号、学习、数据与安全等常见问题 */
    private fun helpDoc(): List<LegalLine> = listOf(
        LegalLine("h0", "h1", "帮助中心"),
        LegalLine(
            "h1", "meta",
            "找不到答案时，可前往意见反馈或发邮件至 contact@demostar.example",
        ),
        LegalLine("h2", "h2", "如何注册和登录？"),
        LegalLine(
            "h3", "p",
            "打开泡泡题库。可用手机号或用户名与密码登录，也可使用手机短信验证码登录。网页与其它 App、小程序使用同一套账号，学习进度会同步。",
        ),
        LegalLine("h4", "h2", "如何进入学习？"),
        LegalLine(
            "h5", "p",
            "在科目列表或科目导览中浏览科目，付费科目开通 VIP / SVIP 会员后解锁；随后可在「学习」进入科目工作台，进行专项练习、试卷练习、错题与收藏。",
        ),
        LegalLine("h6", "h2", "题库从哪里来？"),
        LegalLine(
            "h7", "p",
            "科目与题目由平台及授权内容提供者维护。你在练习中产生的答题记录、错题与收藏属于你的学习数据，用于报告与巩固。",
        ),
        LegalLine("h8", "h2", "错题本会自动收集吗？"),
        LegalLine(
            "h9", "p",
            "会。答错的题目会进入错题本，可随时重做。学习报告会汇总正确率与练习情况。",
        ),
        LegalLine("h10", "h2", "支持哪些设备？"),
        LegalLine(
            "h11", "p",
            "支持网页、Android / iOS App，以及微信小程序。登录后进度、错题、收藏可跨端同步。",
        ),
        LegalLine("h12", "h2", "忘记密码怎么办？"),
        LegalLine(
            "h13", "p",
            "可在登录页使用「忘记密码」找回。也可通过意见反馈说明注册账号，我们会协助处理。",
        ),
        LegalLine("h14", "h2", "如何注销账号或删除数据？"),
        LegalLine(
            "h15", "p",
            "请在「账号与安全」申请注销，或通过意见反馈申请。我们会在核实身份后，按隐私政策删除或匿名化处理你的个人信息。",
        ),
        LegalLine("h16", "h2", "还需要帮助？"),
        LegalLine(
            "h17", "p",
            "前往「意见反馈」，或发送邮件至 contact@demostar.example。也可查看「应用权限说明」「第三方信息共享清单」。",
        ),
    )

    /** 关于我们：品牌、产品与运营主体 */
    private fun aboutDoc(): List<LegalLine> = listOf(
        LegalLine("a0", "h1", "关于泡泡题库"),
        LegalLine("a1", "meta", "产品：泡泡题库"),
        LegalLine("a1-2", "meta", "品牌：星河示例 Demostar"),
        LegalLine("a1-3", "meta", "官网：https://www.demostar.example"),
        LegalLine("a2", "h2", "一、我们是谁"),
        LegalLine(
            "a3", "p",
            "星河，铺展于浩瀚夜空，是冲破黑暗的绚烂光芒；示例，寓意以清晰示范看见本质与可能。星河示例，以此为名，寄托我们的产品理想：用技术化作一束光，拨开繁杂冗余，还原事物清晰本质。",
        ),
        LegalLine(
            "a4", "p",
            "我们聚焦学习工具方向，坚持极简、高性能、务实的产品理念。不堆砌无效功能，专注解决真实痛点，把复杂的底层逻辑封装为简单易用的产品。",
        ),
        LegalLine("a5", "h2", "二、产品介绍"),
        LegalLine(
            "a6", "p",
            "泡泡题库是星河示例科技有限责任公司（品牌「星河示例 Demostar」）旗下的职业资格考试智能题库。通过网站、App、小程序等渠道，提供专项练习、试卷练习、错题巩固、收藏与学习报告，帮助备考者把知识练清楚、记得住。",
        ),
        LegalLine("a7", "h2", "三、运营主体"),
        LegalLine(
            "a8", "li",
            "运营主体：星河示例科技有限责任公司",
        ),
        LegalLine(
            "a9", "li",
            "成立日期：2026 年 8 月 28 日",
        ),
        LegalLine(
            "a10", "li",
            "注册地址：示例省示例市示例区示例路100号1号楼101室",
        ),
        LegalLine(
            "a11", "li",
            "统一社会信用代码：91000000MA00000000",
        ),
        LegalLine(
            "a12", "li",
            "产品名称：泡泡题库",
        ),
        LegalLine(
            "a13", "li",
            "服务官网：https://www.demostar.example",
        ),
        LegalLine(
            "a14", "li",
            "联系邮箱：contact@demostar.example",
        ),
        LegalLine("a15", "h2", "四、联系我们"),
        LegalLine(
            "a16", "p",
            "如需商务合作、媒体联络或产品咨询，请发送邮件至 contact@demostar.example。意见与帮助请前往产品内「意见反馈」「帮助中心」，或查看「经营资质」。",
        ),
    )

}
