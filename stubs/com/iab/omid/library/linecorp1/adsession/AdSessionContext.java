package com.iab.omid.library.linecorp1.adsession;

import java.util.List;

/** Stand-in for the Open Measurement SDK (stubs/): only what OmidApi looks up by reflection; what a session measures with. */
public final class AdSessionContext {
    public final Partner partner;
    public final String omidJs;
    public final List<VerificationScriptResource> resources;

    private AdSessionContext(Partner partner, String omidJs, List<VerificationScriptResource> resources) {
        this.partner = partner;
        this.omidJs = omidJs;
        this.resources = resources;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJs,
            List<VerificationScriptResource> resources, String customReferenceData, String contentUrl) {
        return new AdSessionContext(partner, omidJs, resources);
    }
}
