package com.galrilor.app.setup

/** What kind of checklist step this is. */
enum class StepKind {
    PLAIN,

    MANUAL,

    PAIR_CODE,

    START_HELPER,

    CONSENT,

    PAIR_IPHONE,

    SIGN_IN,
}
