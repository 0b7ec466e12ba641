// Stand-in for the IronSource ad SDK's error (see IronSource).
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
