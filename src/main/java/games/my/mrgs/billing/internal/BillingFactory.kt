/*
 * Maps the configured platform to one MRGSBilling implementation and builds a new instance on each
 * call. The Google, Amazon and Facebook Cloud backends get the application context from
 * MRGService, while Huawei and OneStore are built without arguments.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.AmazonBilling
import games.my.mrgs.billing.FacebookCloudBilling
import games.my.mrgs.billing.HuaweiBilling
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSSamsungBillingParams
import games.my.mrgs.billing.OneStoreBilling
import games.my.mrgs.billing.SamsungBilling
import games.my.mrgs.billing.UninitializedBilling

/**
 * Chooses the store backend from startupParams.platform. samsungParams is only read for SAMSUNG,
 * and may be null for the other platforms.
 */
internal object BillingFactory {

  fun create(startupParams: MRGServiceParams, samsungParams: MRGSSamsungBillingParams?): MRGSBilling {
    return when (startupParams.platform) {
      MRGSPlatform.ANDROID -> GoogleBillingService(MRGService.getAppContext())
      MRGSPlatform.AMAZON -> {
        AmazonBilling(MRGService.getAppContext())
      }
      MRGSPlatform.SAMSUNG -> {
        SamsungBilling(samsungParams)
      }
      MRGSPlatform.HUAWEI -> {
        HuaweiBilling()
      }
      MRGSPlatform.FACEBOOK_CLOUD -> {
        FacebookCloudBilling(MRGService.getAppContext())
      }
      MRGSPlatform.ONESTORE -> {
        OneStoreBilling()
      }
      else -> {
        // Any platform without its own branch gets UninitializedBilling instead of an exception,
        // so create returns a non-null instance for every platform value.
        UninitializedBilling()
      }
    }
  }
}
