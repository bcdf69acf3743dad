/*
 * Builds a text report of system properties by reflecting over a fixed list of property-holder
 * classes, writing one header-framed section per class into a shared DumpFormatter, and prints it
 * from main. For each class, dumpProperties scans the declared fields and keeps those annotated
 * with SystemProperty. It reads each kept field's static String value as a key, then writes the
 * annotation's description, the full property name and the current value. With a
 * ServiceConfiguration, name and value lookups go through it; with null, the raw key is the name
 * and the value is read directly from SystemProperties.
 */
package com.garnelix.service.systemservice.dump;

import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.garnelix.service.aicvservice.AICVServiceManager;
import com.garnelix.service.aicvservice.AICVServiceProperties;
import com.garnelix.service.audioservice.AudioServiceManager;
import com.garnelix.service.audioservice.AudioServiceProperties;
import com.garnelix.service.config.ConfigServiceManager;
import com.garnelix.service.config.ConfigServiceProperties;
import com.garnelix.service.configuration.ServiceConfiguration;
import com.garnelix.service.fwupdate.FWUpdateServiceManager;
import com.garnelix.service.fwupdate.FWUpdateServiceProperties;
import com.garnelix.service.fwupdate.FWUpdateServiceTestProperties;
import com.garnelix.service.fwupdate.FWUpdateServiceVersionsProperties;
import com.garnelix.service.hdmiservice.HDMIServiceManager;
import com.garnelix.service.hdmiservice.HDMIServiceProperties;
import com.garnelix.service.modeservice.ModeServiceManager;
import com.garnelix.service.modeservice.ModeServiceProperties;
import com.garnelix.service.remoteservice.RemoteServiceManager;
import com.garnelix.service.remoteservice.RemoteServiceProperties;
import com.garnelix.service.systemservice.AOSPProperties;
import com.garnelix.service.systemservice.SystemServiceManager;
import com.garnelix.service.systemservice.SystemServiceProperties;
import com.garnelix.service.systemservice.dummy.DummyServiceManager;
import com.garnelix.service.systemservice.dummy.DummyServiceProperties;
import com.garnelix.service.ui.dialog.UIProperties;
import com.garnelix.service.usbservice.LogiUsbServiceManager;
import com.garnelix.service.usbservice.LogiUsbServiceProperties;
import com.garnelix.service.utils.SystemProperty;
import com.garnelix.service.utils.TestConditions;
import com.garnelix.service.utils.TestRunnerProperties;
import com.garnelix.service.utils.log.LoggerManager;
import com.garnelix.service.utils.log.LoggerProperties;

import java.lang.reflect.Field;

/**
 * Formats property content for dumps.
 */

public class PropertiesDump {

    private static final String TAG = "Logi_" + PropertiesDump.class.getSimpleName();
    /**
     * Shown whenever a value can't be read or comes back null or empty, and also passed as the
     * default to persistent and direct lookups.
     */
    private static final String NO_VALUE = "no value";

    public static void main(String[] args) {
        Log.d(TAG, "Executing properties dump");
        System.out.println(dumpAllProperties());
        Log.d(TAG, "Dump finished");
    }

    /**
     * Sections appear in the order of these calls. The two classes passed null are read straight
     * from system properties, and the three firmware-update classes share one configuration.
     */
    static String dumpAllProperties() {
        DumpFormatter dumpFormatter = new DumpFormatter();
        dumpProperties(TestRunnerProperties.class, TestConditions.getServiceConfiguration(), dumpFormatter);
        dumpProperties(AOSPProperties.class, null, dumpFormatter);
        dumpProperties(UIProperties.class, null, dumpFormatter);
        dumpProperties(AudioServiceProperties.class, AudioServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(ModeServiceProperties.class, ModeServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(LoggerProperties.class, LoggerManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(FWUpdateServiceProperties.class, FWUpdateServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(FWUpdateServiceTestProperties.class, FWUpdateServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(FWUpdateServiceVersionsProperties.class, FWUpdateServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(RemoteServiceProperties.class, RemoteServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(HDMIServiceProperties.class, HDMIServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(AICVServiceProperties.class, AICVServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(LogiUsbServiceProperties.class, LogiUsbServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(SystemServiceProperties.class, SystemServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(ConfigServiceProperties.class, ConfigServiceManager.getServiceConfiguration(), dumpFormatter);
        dumpProperties(DummyServiceProperties.class, DummyServiceManager.getServiceConfiguration(), dumpFormatter);

        return dumpFormatter.toString();
    }

    /**
     * The header is written before any field is checked, so a class with no usable annotated
     * fields still yields an empty section. Fields come in getDeclaredFields order, which
     * reflection does not promise to be source order.
     */
    static void dumpProperties(Class<?> propertyClass, @Nullable ServiceConfiguration serviceConfiguration, DumpFormatter dumpFormatter) {
        dumpFormatter.addHeader(propertyClass.getSimpleName());
        for (Field field : propertyClass.getDeclaredFields()) {
            SystemProperty property = getAnnotationForField(field);
            if (property != null) {
                String propertyFullName = getPropertyFullName(field, serviceConfiguration, property.persist());
                // With a configuration, the annotation's persist flag chooses between the
                // persistent and the temporary store.
                String propertyValue = serviceConfiguration != null ? getPropertyValue(field, serviceConfiguration, property.persist()) :
                        getPropertyValue(field);
                // A null or empty name drops the entry even though its value was already looked
                // up. Each kept entry is four lines: description, name at four spaces, value at
                // eight, then a blank line.
                if (!TextUtils.isEmpty(propertyFullName)) {
                    dumpFormatter
                            .addText(property.description())
                            .addIndentText(propertyFullName)
                            .addDoubleIndentText(propertyValue)
                            .writeLn();
                }
            }
        }
    }

    /**
     * A null result is the signal dumpProperties uses to skip fields without the annotation.
     */
    private static SystemProperty getAnnotationForField(Field field) {
        if (field.isAnnotationPresent(SystemProperty.class)) {
            return field.getAnnotation(SystemProperty.class);
        }
        return null;
    }

    @Nullable
    private static String getPropertyFullName(Field field, ServiceConfiguration serviceConfiguration, boolean isPersistProperty) {
        String propertyFullName = null;
        try {
            // A null receiver reads a static field, so annotated fields must be static and hold a
            // String for the cast to work.
            String propertyKey = (String) field.get(null);
            // Only with a configuration is the key expanded, using the persist flag, into a full
            // property name.
            propertyFullName = serviceConfiguration != null ?
                    serviceConfiguration.getPropertyFullName(propertyKey, isPersistProperty) : propertyKey;
        } catch (IllegalAccessException e) {
            Log.i(TAG, "Can't access property key: " + field.getName());
        }
        return propertyFullName;
    }

    private static String getPropertyValue(Field field, ServiceConfiguration serviceConfiguration, boolean isPersistProperty) {
        String propertyValue = null;
        try {
            String propertyKey = (String) field.get(null);
            if (propertyKey != null) {
                // Persistent lookups carry their own "no value" default, while a null or empty
                // temporary value is replaced below.
                propertyValue = isPersistProperty ?
                        serviceConfiguration.getPropertyString(propertyKey, NO_VALUE) : serviceConfiguration.getPropertyStringTemp(propertyKey);
            }
        } catch (IllegalAccessException e) {
            Log.i(TAG, "Can't access property key: " + field.getName());
        }
        // Every failure path (inaccessible field, null key, null or empty lookup) ends in the same
        // placeholder, so the formatter never gets null; for example, an empty temporary value
        // prints as "no value".
        if (propertyValue == null || propertyValue.isEmpty()) {
            propertyValue = NO_VALUE;
        }
        return propertyValue;
    }

    /**
     * Used only for classes dumped without a configuration, treating the key as the full system
     * property name.
     */
    private static String getPropertyValue(Field field) {
        String propertyValue = null;
        try {
            String propertyKey = (String) field.get(null);
            if (propertyKey != null) {
                propertyValue = SystemProperties.get(propertyKey, NO_VALUE);
            }
        } catch (IllegalAccessException e) {
            Log.i(TAG, "Can't access property key: " + field.getName());
        }
        if (propertyValue == null || propertyValue.isEmpty()) {
            propertyValue = NO_VALUE;
        }
        return propertyValue;
    }
}
