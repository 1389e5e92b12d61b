package com.google.android.gms.common.api

interface OptionalModuleApi
