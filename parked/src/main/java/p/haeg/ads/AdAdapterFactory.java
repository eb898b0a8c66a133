/*
 * Provider whose createAdapter always returns a new DefaultAdNetworkAdapter built from the given
 * params, never null.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AdAdapterFactory implements AdAdapterProvider {

	@Nullable
	@Override
	public AdNetworkAdObject createAdapter(@NonNull AdNetworkParams adNetworkParams) {
		return new DefaultAdNetworkAdapter(adNetworkParams);
	}

}
