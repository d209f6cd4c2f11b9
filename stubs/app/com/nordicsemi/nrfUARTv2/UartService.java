/*
 * Stand-in for Nordic Semiconductor's nRF UART sample service (com.nordicsemi.nrfUARTv2). It
 * connects to a BLE device over GATT, reports the connection state through LocalBroadcastManager
 * and writes bytes to the Nordic UART Service's RX characteristic.
 */
package com.nordicsemi.nrfUARTv2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

public class UartService extends Service {

	private static final String TAG = "UartService";

	private static final String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
	private static final String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
	private static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";

	private static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

	private final IBinder binder = new LocalBinder();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	/**
	 * Unlike Nordic's sample service, this callback has no onCharacteristicChanged, so data the
	 * device sends is never broadcast as ACTION_DATA_AVAILABLE.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			bluetoothGatt = gatt;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			bluetoothGatt = gatt;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			} else {
				Log.w(TAG, "onServicesDiscovered status: " + status);
			}
		}
	};

	private void broadcastUpdate(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** Gets the Bluetooth manager and adapter; false when either is missing. */
	public boolean initialize() {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/** Connects to the device with the given address (AA:BB:CC:DD:EE:FF). */
	public boolean connect(String address) {
		if (bluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Each call opens a new GATT connection, whereas Nordic's sample reconnects the existing
		// one when the address is the same as before.
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		return bluetoothGatt != null;
	}

	public void disconnect() {
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
	}

	/** Closes the GATT client and forgets it. */
	public void close() {
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
	}

	/** Writes to the RX characteristic; does nothing before the service has been discovered. */
	public void writeRXCharacteristic(byte[] value) {
		if (bluetoothGatt == null) {
			return;
		}
		BluetoothGattService rxService = bluetoothGatt.getService(RX_SERVICE_UUID);
		// When the UART service or characteristic is absent, this stub only logs, whereas Nordic's
		// sample also broadcasts DEVICE_DOES_NOT_SUPPORT_UART.
		if (rxService == null) {
			Log.w(TAG, "Rx service not found");
			return;
		}
		BluetoothGattCharacteristic rxChar = rxService.getCharacteristic(RX_CHAR_UUID);
		if (rxChar == null) {
			Log.w(TAG, "Rx characteristic not found");
			return;
		}
		rxChar.setValue(value);
		bluetoothGatt.writeCharacteristic(rxChar);
	}
}
