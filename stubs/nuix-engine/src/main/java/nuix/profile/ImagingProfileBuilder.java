// Stand-in for the document engine API (a host program not available here).
package nuix.profile;

public interface ImagingProfileBuilder extends ProfileBuilder<ImagingProfileBuilder, ImagingProfile> {
}
