/*
 * Holds one file entry's values as plain strings, with a getter and setter per field and no logic,
 * conversion or validation.
 */
package com.calrorex.stemwizard.dao;

import java.io.Serializable;

/**
 * One file entry parsed by Gson from the server's file lists ("IsefFiles", "ReqFiles" or a bare
 * array). Field names match the JSON keys exactly, so renaming a field breaks parsing unless a
 * serialized name is added. It is Serializable so it can be placed in a Bundle or Intent.
 */
public class FileInfo implements Serializable {
    /**
     * Every field is a String, so Gson leaves it null when its key is absent from the JSON; any
     * getter can therefore return null.
     */
    private String category_name;
    private String doc_category;
    private String doc_status_details;
    private String doc_status_updated_by;
    private String doc_status_updated_datetime;
    private String doc_status;
    private String file_description;
    private String uploaded_date;
    private String file_name;
    private String status;
    /**
     * The only camelCase field, so its JSON key is "formatDate", unlike the snake_case keys around
     * it.
     */
    private String formatDate;
    /**
     * Ids are kept as strings; Gson reads a JSON number in these keys as its text, e.g. 42 becomes
     * "42".
     */
    private String upload_student_id;
    private String upload_id;
    private String mile_id;
    private String isef_forms;
    private String project_doc;

    /**
     * Each getter and setter returns or stores the value unchanged, and setting null is allowed.
     */
    public String getUpload_id() {
        return upload_id;
    }

    public void setUpload_id(String upload_id) {
        this.upload_id = upload_id;
    }

    public String getUpload_student_id() {
        return upload_student_id;
    }

    public void setUpload_student_id(String upload_student_id) {
        this.upload_student_id = upload_student_id;
    }

    public String getMile_id() {
        return mile_id;
    }

    public void setMile_id(String mile_id) {
        this.mile_id = mile_id;
    }

    public String getDoc_category() {
        return doc_category;
    }

    public void setDoc_category(String doc_category) {
        this.doc_category = doc_category;
    }

    public String getIsef_forms() {
        return isef_forms;
    }

    public void setIsef_forms(String isef_forms) {
        this.isef_forms = isef_forms;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public String getDoc_status() {
        return doc_status;
    }

    public void setDoc_status(String doc_status) {
        this.doc_status = doc_status;
    }

    public String getDoc_status_updated_datetime() {
        return doc_status_updated_datetime;
    }

    public void setDoc_status_updated_datetime(String doc_status_updated_datetime) {
        this.doc_status_updated_datetime = doc_status_updated_datetime;
    }

    public String getDoc_status_updated_by() {
        return doc_status_updated_by;
    }

    public void setDoc_status_updated_by(String doc_status_updated_by) {
        this.doc_status_updated_by = doc_status_updated_by;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_description() {
        return file_description;
    }

    public void setFile_description(String file_description) {
        this.file_description = file_description;
    }

    public String getUploaded_date() {
        return uploaded_date;
    }

    public void setUploaded_date(String uploaded_date) {
        this.uploaded_date = uploaded_date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDoc_status_details() {
        return doc_status_details;
    }

    public void setDoc_status_details(String doc_status_details) {
        this.doc_status_details = doc_status_details;
    }

    public String getFormatDate() {
        return formatDate;
    }

    public void setFormatDate(String formatDate) {
        this.formatDate = formatDate;
    }

    public String getProject_doc() {
        return project_doc;
    }

    public void setProject_doc(String project_doc) {
        this.project_doc = project_doc;
    }
}
