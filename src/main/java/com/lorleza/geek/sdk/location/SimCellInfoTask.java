/*
 * Runnable that asks the CellManager for fresh per-SIM cell info with the notify flag on, so the
 * resulting CellScanTask reports failures and scans the scene directly.
 */
package com.lorleza.geek.sdk.location;

final class SimCellInfoTask implements Runnable {
    final CellManager manager;
    SimCellInfoTask(CellManager cellManager) {
        this.manager = cellManager;
    }

    @Override
    public final void run() {
        manager.requestSimCellInfo(true);
    }
}
