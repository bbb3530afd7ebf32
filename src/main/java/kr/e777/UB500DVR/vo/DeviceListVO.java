/*
 * Holds one device record as plain strings: identifier, name, maker, model, firmware and OS
 * versions, protocol, registration date, and the cam and SD numbers. Each field starts null and
 * changes only through its setter. There is no validation or conversion, so any string a caller
 * passes is stored and returned unchanged.
 */
package kr.e777.UB500DVR.vo;

public class DeviceListVO {
    private String device_ssid;
    private String device_name;
    private String device_company;
    private String device_model;
    private String device_version;
    private String device_protocol;
    private String device_osversion;
    /**
     * Kept as a String, so no date format is checked or imposed here.
     */
    private String reg_date;


    public String getDevice_ssid() {
        return device_ssid;
    }

    public void setDevice_ssid(String device_ssid) {
        this.device_ssid = device_ssid;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_company() {
        return device_company;
    }

    public void setDevice_company(String device_company) {
        this.device_company = device_company;
    }

    public String getDevice_model() {
        return device_model;
    }

    public void setDevice_model(String device_model) {
        this.device_model = device_model;
    }

    public String getDevice_version() {
        return device_version;
    }

    public void setDevice_version(String device_version) {
        this.device_version = device_version;
    }

    public String getDevice_protocol() {
        return device_protocol;
    }

    public void setDevice_protocol(String device_protocol) {
        this.device_protocol = device_protocol;
    }

    public String getDevice_osversion() {
        return device_osversion;
    }

    public void setDevice_osversion(String device_osversion) {
        this.device_osversion = device_osversion;
    }

    public String getReg_date() {
        return reg_date;
    }

    public void setReg_date(String reg_date) {
        this.reg_date = reg_date;
    }
    private String device_camno;

    /**
     * The accessors spell this value device_cam_no while the field is device_camno, so lookups by
     * accessor name and by field name need different spellings.
     */
    public String getDevice_cam_no()
    {
        return device_camno;
    }
    public void setDevice_cam_no(String device_camno)
    {
        this.device_camno = device_camno;
    }

    private String device_sdno;
    /**
     * Same spelling split as the cam number: the accessors say device_sd_no, the field
     * device_sdno.
     */
    public String getDevice_sd_no()
    {
        return device_sdno;
    }
    public void setDevice_sd_no(String device_sdno)
    {
        this.device_sdno = device_sdno;
    }
}
