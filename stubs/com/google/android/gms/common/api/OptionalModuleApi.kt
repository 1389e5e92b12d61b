// Stand-in for play-services-base's OptionalModuleApi: the marker type of an API that needs an
// optional Play services module (see ModuleInstall).
package com.google.android.gms.common.api

interface OptionalModuleApi
