/*
 * Runs four independent sensor pipelines over SensorManager in one shared instance: orientation,
 * barometer, magnetic field and light. Each start method first stops its own earlier listener,
 * stores the callback, then builds and registers a listener only if the sensor exists. Each
 * listener writes every reading into a field readable through the getters. It calls the callback
 * only when its interval has passed since the last call, measured with the wall clock. The
 * orientation listener builds a rotation matrix from smoothed accelerometer and magnetometer data,
 * and blends in gyroscope rotation to keep the heading steady.
 */
package com.torlerel.climbpeakandroid.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * 传感器管理类
 * 负责管理指南针、磁力计和气压计传感器
 */
public class SensorService {
    private static final String TAG = "SensorService";
    
    private static SensorService instance;
    private Context context;
    private SensorManager sensorManager;
    
    // 传感器时间间隔控制
    private static final long UPDATE_ORIENTATION_INTERVAL_MS = 40; // 40ms 方向更新，约 25 FPS
    /**
     * Orientation callbacks come at most every 40 ms, about 25 per second. The other three
     * pipelines call back at most once per second. Stored values are updated on every event
     * regardless.
     */
    private static final long UPDATE_INTERVAL_MS = 1000; // 1秒
    /**
     * Wall-clock millis of each pipeline's last callback. They start at 0, so the first event
     * always calls back. They are not reset on stop, so a quick restart may hold back the first
     * callback until the interval has passed.
     */
    private long lastOrientationUpdateTime = 0;
    private long lastBarometerUpdateTime = 0;
    private long lastMagneticFieldUpdateTime = 0;
    private long lastLightUpdateTime = 0;
    
    // 传感器数据
    private float[] orientationValues = new float[3]; // [azimuth, pitch, roll]
    private float pressureValue = 0f;
    private float[] magneticFieldValues = new float[3]; // [x, y, z]
    private float lightValue = 0f;
    
    // 传感器监听器
    private SensorEventListener orientationListener;
    private SensorEventListener barometerListener;
    private SensorEventListener magneticFieldListener;
    private SensorEventListener lightListener;
    
    // 回调接口
    public interface OrientationCallback {
        void onOrientationChanged(float azimuth, float pitch, float roll);
    }
    
    public interface BarometerCallback {
        void onPressureChanged(float pressure);
    }
    
    public interface MagneticFieldCallback {
        void onMagneticFieldChanged(float x, float y, float z);
    }
    
    public interface LightCallback {
        void onLightChanged(float light);
    }
    
    private OrientationCallback orientationCallback;
    private BarometerCallback barometerCallback;
    private MagneticFieldCallback magneticFieldCallback;
    private LightCallback lightCallback;
    
    public static synchronized SensorService getInstance(Context context) {
        if (instance == null) {
            instance = new SensorService(context);
        }
        return instance;
    }
    
    private SensorService(Context context) {
        this.context = context.getApplicationContext();
        // Uses the application context, so the shared instance holds no activity.
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
    
    /**
     * 开始监听指南针和磁力计传感器
     */
    public void startOrientationListening(OrientationCallback callback) {
        // A listener from an earlier start is unregistered first, so only one stays registered.
        stopOrientationListening();
        // The callback is kept even when the sensors are missing, in which case it is never
        // called.
        this.orientationCallback = callback;
        
        // 获取传感器
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The gyroscope is optional. Orientation still works without it, and its listener values
        // then stay at zero.
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        
        // A rotation matrix needs both gravity and magnetic readings. Without either sensor no
        // listener is built, and orientationListener stays null.
        if (accelerometer != null && magnetometer != null) {
            orientationListener = new SensorEventListener() {
                // State lives inside this listener object, so each start begins fresh filter and
                // heading state.
                private float[] accelerometerValues = new float[3];
                private float[] magnetometerValues = new float[3];
                private float[] gyroscopeValues = new float[3];
                
                // 角度平滑算法参数
                private static final float ALPHA = 0.8f;
                private static final float KALMAN_Q = 0.01f; // 卡尔曼滤波器过程噪声
                private static final float KALMAN_R = 0.1f;  // 卡尔曼滤波器测量噪声
                
                // 卡尔曼滤波器状态变量
                private float azimuthKalmanState = 0;
                private float azimuthKalmanUncertainty = 1;
                
                // 连续角度跟踪
                private float currentAzimuth = 0;
                // Nanosecond timestamp of the previous event that produced a matrix. Zero means
                // there is none yet, and then the gyroscope step is skipped.
                private long lastTimestamp = 0;
                // Unwrapped heading in degrees. It can go past 360 or below 0, which keeps the
                // blending below free of a jump at north.
                private float continuousAzimuth = 0;
                private boolean isInitialized = false;
                
                /**
                 * 低通滤波器，平滑传感器数据
                 */
                private float[] lowPassFilter(float[] input, float[] output) {
                    // Moves each stored value 80% of the way toward the new reading. Starting from
                    // 0 with readings of 10, the stored value becomes 8, then 9.6. The arrays
                    // start at zero, so the first reading is damped too.
                    if (output == null) return input.clone();
                    for (int i = 0; i < input.length; i++) {
                        output[i] = output[i] + ALPHA * (input[i] - output[i]);
                    }
                    return output;
                }
                
                /**
                 * 方位角滤波，目前直接返回测量值
                 */
                private float kalmanFilter(float measurement) {
                    // Passes the wrapped azimuth through unchanged.
                    return measurement;
                }
                
                /**
                 * 将角度转换为连续值，避免 0-360 度跳变
                 */
                private float toContinuousAngle(float currentAngle, float previousContinuousAngle) {
                    // 计算角度差值
                    float previousAngle = (previousContinuousAngle % 360 + 360) % 360;
                    // The previous heading is wrapped to [0,360) first. Example: previous 725
                    // wraps to 5, current 355 gives diff 350, adjusted to -10, so 715 is returned.
                    // Crossing north moves the heading by -10 instead of +350.
                    float diff = currentAngle - previousAngle;
                    
                    // 处理角度跳变
                    if (diff > 180) {
                        diff -= 360;
                    } else if (diff < -180) {
                        diff += 360;
                    }
                    
                    // 返回连续角度
                    return previousContinuousAngle + diff;
                }
                
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Accelerometer and magnetometer readings are smoothed. Gyroscope rates, in
                    // rad/s around x, y and z, are copied raw.
                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                        accelerometerValues = lowPassFilter(event.values, accelerometerValues);
                    } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                        magnetometerValues = lowPassFilter(event.values, magnetometerValues);
                    } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                        System.arraycopy(event.values, 0, gyroscopeValues, 0, 3);
                    }
                    
                    if (accelerometerValues != null && magnetometerValues != null) {
                        float[] R = new float[9];
                        
                        // getRotationMatrix returns false when it cannot build a matrix, for
                        // example in free fall. That event then changes nothing.
                        if (SensorManager.getRotationMatrix(R, null, accelerometerValues, magnetometerValues)) {
                            // 计算方向角
                            float[] orientation = new float[3];
                            SensorManager.getOrientation(R, orientation);
                            
                            // 转换为度数
                            float azimuth = (float) Math.toDegrees(orientation[0]);
                            float pitch = (float) Math.toDegrees(orientation[1]);
                            // Pitch and roll are reported in degrees as computed, with no
                            // heading-style unwrapping.
                            float roll = (float) Math.toDegrees(orientation[2]);
                            
                            // 标准化方位角到0-360范围
                            if (azimuth < 0) {
                                // getOrientation gives azimuth in [-180,180]. Adding 360 maps, for
                                // example, -90 to 270.
                                azimuth += 360;
                            }
                            
                            // 初始化连续方位角
                            if (!isInitialized) {
                                // The first valid heading seeds the unwrapped value, so the blend
                                // does not start from 0.
                                continuousAzimuth = azimuth;
                                isInitialized = true;
                            }
                            
                            // 滤波后将方位角转换为连续角度
                            float kalmanAz = toContinuousAngle(kalmanFilter(azimuth), continuousAzimuth);
                            
                            // 结合陀螺仪数据进一步提高稳定性
                            if (gyroscopeValues != null && lastTimestamp != 0) {
                                // 计算时间差（纳秒转秒）
                                float dt = (event.timestamp - lastTimestamp) / 1_000_000_000.0f;
                                
                                // 获取陀螺仪绕Z轴的角速度（弧度/秒）
                                float angularVelocity = gyroscopeValues[2];
                                
                                // 计算角度变化（度）
                                float degreeChange = angularVelocity * dt * 57.29578f;
                                
                                // 使用陀螺仪数据更新连续角度
                                float gyroAzimuth = continuousAzimuth - degreeChange;
                                
                                // 结合滤波输出和陀螺仪数据
                                float fusedAzimuth = gyroAzimuth * 0.98f + (1 - 0.98f) * kalmanAz;
                                // Blends 98% gyro-propagated heading with 2% magnetic heading. The
                                // z rate is subtracted because it is counterclockwise-positive
                                // while azimuth grows clockwise. Example: heading 100, rate 0.5
                                // rad/s over 0.04 s gives about 1.146 degrees, so 98.854. A
                                // magnetic value of 99 then gives about 98.857. With no gyroscope
                                // the rate stays 0, so the heading moves only 2% per event toward
                                // the magnetic value.
                                continuousAzimuth = fusedAzimuth;
                            } else {
                                // Used on the first event that yields a matrix, when there is no
                                // earlier timestamp to measure dt from.
                                continuousAzimuth = kalmanAz;
                            }
                            
                            // Updated on every event that yields a matrix, whichever sensor fired.
                            // So dt spans consecutive sensor events, not gyroscope samples.
                            lastTimestamp = event.timestamp;
                            
                            if (azimuthKalmanState == 0) {
                                azimuthKalmanState = azimuth;
                            }
                            
                            // 转换回标准方位角
                            currentAzimuth = (continuousAzimuth % 360 + 360) % 360;
                            
                            // 存储方向数据
                            orientationValues[0] = currentAzimuth; // azimuth
                            orientationValues[1] = pitch;   // pitch
                            orientationValues[2] = roll;    // roll
                            
                            // 检查更新间隔
                            long currentTime = System.currentTimeMillis();
                            // The values above are stored on every event, but the callback is
                            // throttled to one per 40 ms of wall-clock time.
                            if (currentTime - lastOrientationUpdateTime >= UPDATE_ORIENTATION_INTERVAL_MS) {
                                lastOrientationUpdateTime = currentTime;
                                // 回调
                                if (orientationCallback != null) {
                                    orientationCallback.onOrientationChanged(currentAzimuth, pitch, roll);
                                }
                            }
                        }
                    }
                }
                
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    // 传感器精度发生变化
                }
            };
            
            // 注册传感器监听器
            sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            // The same listener object is registered for up to three sensors, and onSensorChanged
            // tells them apart by sensor type.
            sensorManager.registerListener(orientationListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
            if (gyroscope != null) {
                sensorManager.registerListener(orientationListener, gyroscope, SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.w(TAG, "Gyroscope sensor not available, using accelerometer and magnetometer only");
            }
        } else {
            Log.w(TAG, "Orientation sensors not available");
        }
    }
    
    /**
     * 停止监听指南针和磁力计传感器
     */
    public void stopOrientationListening() {
        if (orientationListener != null) {
            // Unregistering by listener alone removes it from every sensor it was registered for.
            // Nulling the field makes repeated stops do nothing.
            sensorManager.unregisterListener(orientationListener);
            orientationListener = null;
        }
    }
    
    /**
     * 开始监听气压传感器
     */
    public void startBarometerListening(BarometerCallback callback) {
        // A listener from an earlier start is unregistered first, so only one stays registered.
        stopBarometerListening();
        this.barometerCallback = callback;
        
        Sensor barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        
        if (barometer != null) {
            barometerListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Stored on every event. The callback below gets the same value at most once
                    // per second.
                    pressureValue = event.values[0]; // hPa
                    
                    // 检查更新间隔
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastBarometerUpdateTime >= UPDATE_INTERVAL_MS) {
                        lastBarometerUpdateTime = currentTime;
                        // 回调
                        if (barometerCallback != null) {
                            barometerCallback.onPressureChanged(pressureValue);
                        }
                    }
                }
                
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    // 传感器精度发生变化
                }
            };
            
            sensorManager.registerListener(barometerListener, barometer, 
                                         SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Log.w(TAG, "Barometer sensor not available");
        }
    }
    
    /**
     * 停止监听气压传感器
     */
    public void stopBarometerListening() {
        if (barometerListener != null) {
            sensorManager.unregisterListener(barometerListener);
            barometerListener = null;
        }
    }
    
    /**
     * 开始监听磁力计传感器
     */
    public void startMagneticFieldListening(MagneticFieldCallback callback) {
        // A listener from an earlier start is unregistered first, so only one stays registered.
        stopMagneticFieldListening();
        this.magneticFieldCallback = callback;
        
        Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        
        if (magneticField != null) {
            magneticFieldListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Copies three axis values into the shared array. The callback receives the
                    // event's own values.
                    System.arraycopy(event.values, 0, magneticFieldValues, 0, 3);
                    
                    // 检查更新间隔
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastMagneticFieldUpdateTime >= UPDATE_INTERVAL_MS) {
                        lastMagneticFieldUpdateTime = currentTime;
                        // 回调
                        if (magneticFieldCallback != null) {
                            magneticFieldCallback.onMagneticFieldChanged(
                                event.values[0], event.values[1], event.values[2]);
                        }
                    }
                }
                
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    // 传感器精度发生变化
                }
            };
            
            sensorManager.registerListener(magneticFieldListener, magneticField, 
                                         SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Log.w(TAG, "Magnetic field sensor not available");
        }
    }
    
    /**
     * 停止监听磁力计传感器
     */
    public void stopMagneticFieldListening() {
        if (magneticFieldListener != null) {
            sensorManager.unregisterListener(magneticFieldListener);
            magneticFieldListener = null;
        }
    }
    
    /**
     * 开始监听光线传感器
     */
    public void startLightListening(LightCallback callback) {
        // A listener from an earlier start is unregistered first, so only one stays registered.
        stopLightListening();
        this.lightCallback = callback;
        
        Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        
        if (lightSensor != null) {
            lightListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Light level in lux, stored on every event. The callback is throttled to once
                    // per second.
                    lightValue = event.values[0];
                    
                    // 检查更新间隔
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastLightUpdateTime >= UPDATE_INTERVAL_MS) {
                        lastLightUpdateTime = currentTime;
                        // 回调
                        if (lightCallback != null) {
                            lightCallback.onLightChanged(lightValue);
                        }
                    }
                }
                
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    // 传感器精度发生变化
                }
            };
            
            sensorManager.registerListener(lightListener, lightSensor, 
                                         SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Log.w(TAG, "Light sensor not available");
        }
    }
    
    /**
     * 停止监听光线传感器
     */
    public void stopLightListening() {
        if (lightListener != null) {
            sensorManager.unregisterListener(lightListener);
            lightListener = null;
        }
    }
    
    /**
     * 释放所有传感器资源
     */
    public void releaseAllSensors() {
        // Unregisters all four listeners. Stored callbacks are not cleared here, and a later start
        // replaces them.
        stopOrientationListening();
        stopBarometerListening();
        stopMagneticFieldListening();
        stopLightListening();
    }
    
    // Getter methods for sensor values
    public float[] getOrientationValues() {
        // Returns the internal array itself, not a copy, so writes by a caller change what later
        // readers see.
        return orientationValues;
    }
    
    public float getPressureValue() {
        return pressureValue;
    }
    
    public float[] getMagneticFieldValues() {
        // Like the orientation getter, this returns the live internal array that each magnetic
        // event overwrites.
        return magneticFieldValues;
    }
    
    public float getLightValue() {
        return lightValue;
    }
}
