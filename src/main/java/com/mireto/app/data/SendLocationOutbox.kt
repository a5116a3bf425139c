/*
 * Queues a location message under a fresh sid, with a pin placeholder, while hub.sendExtra runs.
 */
package com.mireto.app.data

internal suspend fun sendLocationOutbox(chatId:String,hub:ChatHub,lat:Double,lng:Double){
    val sid="s"+System.nanoTime()
    Media.outbox(sid,chatId,"loc",null,"📍"){
        hub.sendExtra(chatId,json("loc" to json("lat" to lat,"lng" to lng)),sid)
    }
}
