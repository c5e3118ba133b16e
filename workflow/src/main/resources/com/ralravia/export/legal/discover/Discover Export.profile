<?xml version="1.0" encoding="UTF-8"?>
<metadata-profile xmlns="http://ralravia.com/fbi/metadata-profile">
  <metadata-list>
    <metadata type="SPECIAL" name="GUID" />
    <metadata type="SPECIAL" name="Name" />
    <metadata type="SPECIAL" name="Kind" />
    <metadata type="SPECIAL" name="Mime Type" />
    <metadata type="SPECIAL" name="MD5 Digest" />
  </metadata-list>
</metadata-profile>
