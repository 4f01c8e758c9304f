package com.lorlafen.app

import com.lorlafen.app.net.Room

class RoomCallHandleResult(val msg: String?, val activity: MainActivity) : (Room) -> Unit {
    override fun invoke(r: Room) {
        // Publish through the running service if there is one, else update the state directly.
        val svc = HostController.service
        if (svc != null) svc.publish(r) else HostController.update(RoomCallUpdateState(r))
        // A null msg means the room still updates, just without any toast.
        if (msg != null) activity.toast(msg)
    }
}
