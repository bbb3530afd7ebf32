/*
 * Holds a set of configuration values as strings in a Serializable bean with only getters and
 * setters. The fields fall into two naming sets: underscore names whose accessors use a different
 * CamelCase spelling, and run-together lowercase names whose accessors follow the field name.
 * Several settings appear in both sets under different names. They are separate fields, so setting
 * one never updates the other. No value is parsed, range-checked or defaulted, so each stays null
 * until its setter runs.
 */
package kr.e777.UB500DVR.vo;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape. Adding,
 * removing or retyping a field, or changing the public methods, changes that value, and instances
 * serialized earlier then fail to deserialize.
 */
public class SetupVO implements Serializable {

    /**
     * Underscore-named set. The accessor names below do not follow these field names; for example,
     * drv_fps is reached through getDrvVideoFps and sd_partition_mode through
     * getSDFolderPartition.
     */
    private String drv_videobitrate;
    private String prk_videobitrate;
    private String drv_fps;
    private String prk_fps;
    private String drv_sensorsen;
    private String prk_sensorsen;
    private String motion_sen;
    private String spk_volume;
    private String mic_volume;
    private String voice_guide_en;
    private String bbox_time;
    private String time_zone;
    private String park_record_en;
    private String voltage_limit;
    private String park_rec_time;
    private String park_rec_type;
    private String time_lapse_rec_en;
    /**
     * Not transient, so Java serialization writes this value along with every other field.
     */
    private String wifi_pass;
    private String wifi_ssid;
    private String ldws;
    private String stop_and_go;
    private String pip_division;
    private String full_screen_ch;
    private String sd_partition_mode;
    private String language;
    /**
     * Run-together lowercase set: each accessor is get or set plus the field name with its first
     * letter capitalized, such as laptimesensorsen and getLaptimesensorsen.
     */
    private String videobitrate;
    private String audiorec;
    private String audioguide;
    private String memoryassign;
    private String speakervolume;
    private String voltagelimit;
    private String infsensorsen;
    private String parksensorsen;
    private String parkrectime;
    private String timeregion;
    private String time;
    private String parkingmode;
    private String forwardmotionsensorsen;
    private String rearmotionsensorsen;
    private String laptimesensorsen;
    private String lanedeparture;
    private String cardepart;

    /**
     * drv_ and prk_ prefixed values are separate fields, so each pair (bitrate, fps, sensor
     * sensitivity) can hold two different strings.
     */
    public String getDrvVideoBitrate() {
        return drv_videobitrate;
    }
    public void setDrvVideoBitrate(String drv_videobitrate) {
        this.drv_videobitrate = drv_videobitrate;
    }

    public String getPrkVideoBitrate() {
        return prk_videobitrate;
    }
    public void setPrkVideoBitrate(String prk_videobitrate) {
        this.prk_videobitrate = prk_videobitrate;
    }

    /**
     * The accessor says VideoFps while the field is drv_fps; the same holds for prk_fps below.
     */
    public String getDrvVideoFps() {
        return drv_fps;
    }
    public void setDrvVideoFps(String drv_fps) {
        this.drv_fps = drv_fps;
    }

    public String getPrkVideoFps() {
        return prk_fps;
    }
    public void setPrkVideoFps(String prk_fps) {
        this.prk_fps = prk_fps;
    }

    public String getDrvSensorSen() {
        return drv_sensorsen;
    }
    public void setDrvSensorSen(String drv_sensorsen) {
        this.drv_sensorsen = drv_sensorsen;
    }

    public String getPrkSensorSen() {
        return prk_sensorsen;
    }
    public void setPrkSensorSen(String prk_sensorsen) {
        this.prk_sensorsen = prk_sensorsen;
    }

    public String getMotionSen() {
        return motion_sen;
    }
    public void setMotionSen(String motion_sen) {
        this.motion_sen = motion_sen;
    }

    public String getSpkVolume() {
        return spk_volume;
    }
    public void setSpkVolume(String spk_volume) {
        this.spk_volume = spk_volume;
    }

    public String getMicVolume() {
        return mic_volume;
    }
    public void setMicVolume(String mic_volume) {
        this.mic_volume = mic_volume;
    }

    /**
     * Stored as text like every flag here. Nothing restricts it to a particular on/off spelling,
     * so the code that sets it and the code that reads it must agree on the values.
     */
    public String getVoiceGuideEn() {
        return voice_guide_en;
    }
    public void setVoiceGuideEn(String voice_guide_en) {
        this.voice_guide_en = voice_guide_en;
    }

    public String getBBoxTime() {
        return bbox_time;
    }
    public void setBBoxTime(String bbox_time) {
        this.bbox_time = bbox_time;
    }

    public String getTimeZone() {
        return time_zone;
    }
    public void setTimeZone(String time_zone) {
        this.time_zone = time_zone;
    }

    public String getParkRecordEn() {
        return park_record_en;
    }
    public void setParkRecordEn(String park_record_en) {
        this.park_record_en = park_record_en;
    }

    /**
     * voltage_limit is distinct from voltagelimit further down. getVoltageLimit and
     * getVoltagelimit differ only in letter case yet return different fields.
     */
    public String getVoltageLimit() {
        return voltage_limit;
    }
    public void setVoltageLimit(String voltage_limit) {
        this.voltage_limit = voltage_limit;
    }

    /**
     * park_rec_time and parkrectime are likewise two separate fields, read by getParkRecordTime
     * and getParkrectime.
     */
    public String getParkRecordTime() {
        return park_rec_time;
    }
    public void setParkRecordTime(String park_rec_time) {
        this.park_rec_time = park_rec_time;
    }

    public String getParkRecordType() {
        return park_rec_type;
    }
    public void setParkRecordType(String park_rec_type) {
        this.park_rec_type = park_rec_type;
    }

    public String getTimeLapseRecEn() {
        return time_lapse_rec_en;
    }
    public void setTimeLapseRecEn(String time_lapse_rec_en) {
        this.time_lapse_rec_en = time_lapse_rec_en;
    }

    public String getWiFiPassword() {
        return wifi_pass;
    }
    public void setWiFiPassword(String wifi_pass) {
        this.wifi_pass = wifi_pass;
    }

    public String getWiFiSSID() {
        return wifi_ssid;
    }
    public void setWiFiSSID(String wifi_ssid) {
        this.wifi_ssid = wifi_ssid;
    }

    /**
     * The field is ldws while the accessors add En. lanedeparture in the second set is a separate
     * field.
     */
    public String getLDWSEn() {
        return ldws;
    }
    public void setLDWSEn(String ldws) {
        this.ldws = ldws;
    }
    public String getStopAndGoEn() {
        return stop_and_go;
    }
    public void setStopAndGoEn(String stop_and_go) {
        this.stop_and_go = stop_and_go;
    }

    public String getPIPDivision() {
        return pip_division;
    }
    public void setPIPDivision(String pip_division) {
        this.pip_division = pip_division;
    }

    public String getFullScreenCh() {
        return full_screen_ch;
    }
    public void setFullScreenCh(String full_screen_ch) {
        this.full_screen_ch = full_screen_ch;
    }

    /**
     * Accessor name SDFolderPartition maps to the field sd_partition_mode.
     */
    public String getSDFolderPartition() {
        return sd_partition_mode;
    }
    public void setSDFolderPartition(String sd_partition_mode) {
        this.sd_partition_mode = sd_partition_mode;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getVideobitrate() {
        return videobitrate;
    }

    public void setVideobitrate(String videobitrate) {
        this.videobitrate = videobitrate;
    }
    /**
     * This getter sits apart from its setter, setInfsensorsen, which appears after
     * setVoltagelimit. The pair still reads and writes the one infsensorsen field.
     */
    public String getInfsensorsen() {
        return infsensorsen;
    }

    public String getAudiorec() {
        return audiorec;
    }

    public void setAudiorec(String audiorec) {
        this.audiorec = audiorec;
    }

    public String getAudioguide() {
        return audioguide;
    }

    public void setAudioguide(String audioguide) {
        this.audioguide = audioguide;
    }

    public String getMemoryassign() {
        return memoryassign;
    }

    public void setMemoryassign(String memoryassign) {
        this.memoryassign = memoryassign;
    }

    /**
     * speakervolume is separate from spk_volume, which is read through getSpkVolume; either may be
     * set without the other.
     */
    public String getSpeakervolume() {
        return speakervolume;
    }

    public void setSpeakervolume(String speakervolume) {
        this.speakervolume = speakervolume;
    }

    public String getVoltagelimit() {
        return voltagelimit;
    }

    public void setVoltagelimit(String voltagelimit) {
        this.voltagelimit = voltagelimit;
    }

    public void setInfsensorsen(String infsensorsen) {
        this.infsensorsen = infsensorsen;
    }

    public String getParksensorsen() {
        return parksensorsen;
    }

    public void setParksensorsen(String parksensorsen) {
        this.parksensorsen = parksensorsen;
    }

    public String getParkrectime() {
        return parkrectime;
    }

    public void setParkrectime(String parkrectime) {
        this.parkrectime = parkrectime;
    }

    /**
     * timeregion and time_zone are separate fields; neither setter copies into the other.
     */
    public String getTimeregion() {
        return timeregion;
    }

    public void setTimeregion(String timeregion) {
        this.timeregion = timeregion;
    }

    /**
     * time is an arbitrary string; no clock or format is applied when it is set or read.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * parkingmode and park_record_en are separate fields with no link between them.
     */
    public String getParkingmode() {
        return parkingmode;
    }

    public void setParkingmode(String parkingmode) {
        this.parkingmode = parkingmode;
    }

    /**
     * Forward and rear motion sensitivity are separate fields, and motion_sen in the first set is
     * a third, independent value.
     */
    public String getForwardmotionsensorsen() {
        return forwardmotionsensorsen;
    }

    public void setForwardmotionsensorsen(String forwardmotionsensorsen) {
        this.forwardmotionsensorsen = forwardmotionsensorsen;
    }

    public String getRearmotionsensorsen() {
        return rearmotionsensorsen;
    }

    public void setRearmotionsensorsen(String rearmotionsensorsen) {
        this.rearmotionsensorsen = rearmotionsensorsen;
    }

    public String getLaptimesensorsen() {
        return laptimesensorsen;
    }

    public void setLaptimesensorsen(String laptimesensorsen) {
        this.laptimesensorsen = laptimesensorsen;
    }

    public String getLanedeparture() {
        return lanedeparture;
    }

    public void setLanedeparture(String lanedeparture) {
        this.lanedeparture = lanedeparture;
    }

    public String getCardepart() {
        return cardepart;
    }

    /**
     * Last accessor pair; like the rest, it stores the reference it is given, including null.
     */
    public void setCardepart(String cardepart) {
        this.cardepart = cardepart;
    }
}
