package com.torrerel.app;

/**
 * Plain holder for one sites row. The name-only constructor sets logo and subdomain to "", so
 * setSession's logo check does not see null.
 */
public class Site {
    public int site_id;
    public String subdomain;
    public String logo;
    public String site_name;

    Site(String site_name){
        this.site_name = site_name;
        this.logo = "";
        this.subdomain = "";
    }

    Site(){}

    public String toString(){
        return this.site_name;
    }
}
