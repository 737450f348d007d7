/*
 * Copies a location object from the JSON stream into string fields, one per known key. Coordinates
 * and region codes are kept as the raw strings the reader returns, not converted to numbers. Keys
 * that are absent, unknown or null-valued leave their field null, because the final branch skips
 * their values.
 */
package com.galrato.yiweibo.datastructure;

import com.galrato.yiweibo.util.JsonReader;
import com.galrato.yiweibo.util.JsonToken;

import java.io.IOException;
import java.io.Serializable;

public class Geo implements Serializable {

	private static final long serialVersionUID = 7126782193622893069L;

	public String mLongitude;
	public String mLatitude;
	public String mCity;
	public String mProvince;
	public String mCityName;
	public String mProvinceName;
	public String mAddress;
	public String mPinyin;
	public String mMore;
	public String mDistrictName;
	public String mName;


	// geo 所有字段
	public static Geo parseGeo(JsonReader reader) throws IOException {
		Geo geo = new Geo();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("longitude".equals(name) && reader.peek() != JsonToken.NULL) {
				geo.mLongitude = reader.nextString(); // 经度坐标
			} else if ("latitude".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				geo.mLatitude = reader.nextString(); // 维度坐标
			} else if ("city".equals(name) && reader.peek() != JsonToken.NULL) {
				geo.mCity = reader.nextString(); // 城市编码
			} else if ("province".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				geo.mProvince = reader.nextString(); // 省份编码
			} else if ("city_name".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				geo.mCityName = reader.nextString(); // 城市名称
			} else if ("province_name".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				geo.mProvinceName = reader.nextString(); // 省份名称
			} else if ("address".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				geo.mAddress = reader.nextString(); // 地址名称
			} else if ("pinyin".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				geo.mPinyin = reader.nextString(); // 地址名称的拼音
			} else if ("more".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				geo.mMore = reader.nextString(); // 更多信息
			} else if ("district_name".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				geo.mDistrictName = reader.nextString(); // 区域、县名称
			} else if ("name".equals(name)
					&& reader.peek() != JsonToken.NULL) {
				geo.mName = reader.nextString(); // geo的name
			} else {
				// Consumes the value of any unmatched key, including a known key whose value is
				// null, so the next hasNext and nextName calls stay aligned.
				reader.skipValue();
			}
		}
		reader.endObject();

		return geo;
	}
}
