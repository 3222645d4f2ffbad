package com.melvarex.fcad;

/**
 * Class helper which :
 * 		Get the id of a resource dynamically as a particulary resource type associated to a particular name or foldername etc 
 * 	(Assume that this resource is on the R file) 
 *
 */
public class ResourcesManager {
	/**
	 * Get the id of a resource dynamically as a particulary resource type associated to a particular name or foldername etc 
	 * 	(Assume that this resource is on the R file) 
	 * 
	 * @param packageName
	 * 		Package's name of the application
	 * @param resourceType
	 * 		Type of the resource we which we get the id (layout,string,drawable...)
	 * @param resourceName
	 * 		Name of the id we get (exemple: "close_button"...)
	 * @return
	 * 		Id of the specified resource (0 if the resource is not found)
	 */
	public static int getResourseIdByName(String packageName, String resourceType, String resourceName) {
		int id = 0;
		try {
			Class<?> desiredClass = null;
			// Inner classes of R have binary names such as "pkg.R$id". The part after '$' is
			// compared with resourceType.
			Class<?> innerClasses[] = Class.forName(packageName+".R").getClasses();
			boolean foundClass = false;
			for (int i = 0; ((i < innerClasses.length) && !foundClass); i++)
			{
				if (innerClasses[i].getName().split("\\$")[1].equals(resourceType)) {
					desiredClass = innerClasses[i];
					foundClass = true;
				}
			}
			if (desiredClass != null)
				id = desiredClass.getField(resourceName).getInt(desiredClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		// Every caught failure (missing R class, type or field) leaves the result at 0.
		return id;
	}
}
