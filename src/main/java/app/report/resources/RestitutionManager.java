package app.report.resources;

import java.util.ArrayList;

import app.core.lifecycle.Disposable;
import app.error.AppException;

/**
 * Keeps what its callers hand it (recordsets, bitmaps, undo actions) and gives it all back on
 * dispose, the last handed first. A single-use manager (the default) takes nothing more once
 * disposed; a reusable one is emptied by dispose or reset and keeps taking.
 */
public class RestitutionManager {
	private final ArrayList<Disposable> items = new ArrayList<Disposable>();
	private final boolean blnSingleUse;
	private boolean blnDisposed;

	public RestitutionManager() {
		this(true);
	}

	public RestitutionManager(boolean blnSingleUse) {
		this.blnSingleUse = blnSingleUse;
	}

	public void add(Disposable item) {
		if (blnDisposed) {
			throw new AppException("The restitution manager has already been disposed.");
		}
		items.add(item);
	}

	public void register(Disposable item) {
		add(item);
	}

	public void accept(Disposable item) {
		add(item);
	}

	public void restore(Disposable item) {
		add(item);
	}

	public void setRecordset(Disposable item) {
		add(item);
	}

	public void addAction(RestitutionAction action) {
		add(action);
	}

	/**
	 * Forgets what was handed without giving it back.
	 */
	public void reset() {
		items.clear();
		// Reopens even a single-use manager.
		blnDisposed = false;
	}

	/**
	 * Gives back every item, the last handed first. Every item is given back even when one
	 * throws; the first error is thrown afterwards.
	 */
	public void dispose() {
		RuntimeException firstError = null;
		// Walks from the end, so items handed later, which may rest on earlier ones, are given
		// back first.
		for (int i = items.size() - 1; i >= 0; i--) {
			try {
				items.get(i).dispose();
			} catch (RuntimeException e) {
				if (firstError == null) {
					firstError = e;
				}
			}
		}
		items.clear();
		// A reusable manager stays open after dispose. A single-use one rejects any further add
		// until reset.
		blnDisposed = blnSingleUse;
		if (firstError != null) {
			throw firstError;
		}
	}
}
