// Stand-in for the game engine's view from the generated Java bind, which can't be had here.
// It renders nothing: it keeps whether the game runs and whether its GPU resources were saved.
package com.selrerex.threeamkickout.bind.mobile;

import android.content.Context;
import android.view.ViewGroup;

public class EbitenView extends ViewGroup {
	public boolean suspended;
	private boolean gpuResourcesSaved;

	public EbitenView(final Context context) {
		super(context);
	}

	public void suspendGame() {
		suspended = true;
	}

	public void resumeGame() {
		suspended = false;
	}

	// The engine saves on its render thread, which a suspended game has stopped.
	public void saveGPUResources() {
		gpuResourcesSaved = !suspended;
	}

	public boolean areGPUResourcesSaved() {
		return gpuResourcesSaved;
	}

	public void onErrorOnGameUpdate(final Exception e) {}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top,
		final int right, final int bottom) {}
}
